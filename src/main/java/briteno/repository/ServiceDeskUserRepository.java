/*
 * Reads and updates MongoDB user documents for a service desk, always limited to one institution
 * identified by a schacHomeOrganization value. Each public method first answers a blank
 * organization (and, where it takes one, a blank id) with an empty or false result. It then
 * combines institutionCriteria with its own filters, so a user is reachable only through a linked
 * or external linked account carrying that organization, compared ignoring case. search builds a
 * filtered, counted and paged listing, overview aggregates creation weeks and service usage, and
 * findDetail and block address a single user by id. The private helpers derive the MFA method,
 * affiliation and activity lists that the listing and detail views share.
 */
package briteno.repository;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import briteno.model.Activity;
import briteno.model.ActivityEvent;
import briteno.model.EduID;
import briteno.model.ExternalLinkedAccount;
import briteno.model.LinkedAccount;
import briteno.model.ServiceDeskOverview;
import briteno.model.ServiceDeskUser;
import briteno.model.ServiceDeskUserDetail;
import briteno.model.ServiceDeskUserSearchResult;
import briteno.model.ServiceProvider;
import briteno.model.User;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Collation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Repository
public class ServiceDeskUserRepository {

    /**
     * Upper bound for the page size in search; larger requests are clamped to it rather than
     * rejected.
     */
    public static final int MAX_PAGE_SIZE = 100;

    /**
     * User fields that are matched against the free-text query.
     */
    private static final List<String> SEARCH_FIELDS = List.of("email", "givenName", "familyName", "chosenName", "uid");

    private final MongoTemplate mongoTemplate;

    public ServiceDeskUserRepository(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    /**
     * Counts every match first, then fetches one sorted page, so total covers the whole filtered
     * set, not just the page. A null or empty mfaMethods and a null blocked each skip their
     * filter. The result carries the clamped page number and size, except for a blank
     * organization, where the raw inputs are echoed with an empty list.
     */
    public ServiceDeskUserSearchResult search(String schacHomeOrganization, String queryString, List<String> mfaMethods,
                                              Boolean blocked, String sortBy, boolean ascending, int page, int pageSize) {
        if (!StringUtils.hasText(schacHomeOrganization)) {
            return new ServiceDeskUserSearchResult(List.of(), 0, page, pageSize);
        }
        // Clamps to the range 1..MAX_PAGE_SIZE: pageSize 0 becomes 1 and 500 becomes 100, since
        // PageRequest.of rejects a size below 1.
        int size = Math.max(1, Math.min(pageSize, MAX_PAGE_SIZE));
        // Negative pages become 0, which PageRequest.of also requires.
        int pageNumber = Math.max(0, page);

        List<Criteria> criteria = new ArrayList<>();
        //Only users linked to the institution
        criteria.add(institutionCriteria(schacHomeOrganization));
        //Every whitespace-separated word must match, in any order
        criteria.addAll(searchCriteria(queryString));
        if (!CollectionUtils.isEmpty(mfaMethods)) {
            criteria.add(mfaCriteria(mfaMethods));
        }
        if (blocked != null) {
            // For false, ne(true) is used so documents without any blocked field also count as not
            // blocked.
            criteria.add(blocked ? Criteria.where("blocked").is(true) : Criteria.where("blocked").ne(true));
        }

        //Case-insensitive collation (strength 2)
        Query query = new Query(new Criteria().andOperator(criteria)).collation(Collation.of("en").strength(2));
        // Counted before paging, because query.with below adds skip, limit and sort to this same
        // Query object.
        long total = mongoTemplate.count(query, User.class);

        Sort.Direction direction = ascending ? Sort.Direction.ASC : Sort.Direction.DESC;
        // Only "email" is recognised, and a null or any other sortBy sorts by family then given
        // name. Email is added as an ascending tie-breaker that ignores the direction and keeps
        // page boundaries stable among equal names.
        Sort sort = "email".equals(sortBy) ?
                Sort.by(direction, "email") :
                Sort.by(direction, "familyName", "givenName").and(Sort.by("email"));
        // Page numbers are zero-based: page 2 with size 25 skips the first 50 users.
        List<User> users = mongoTemplate.find(query.with(PageRequest.of(pageNumber, size, sort)), User.class);

        List<ServiceDeskUser> result = users.stream()
                .map(user -> toServiceDeskUser(user, schacHomeOrganization))
                .toList();
        return new ServiceDeskUserSearchResult(result, total, pageNumber, size);
    }

    /**
     * Matches users with at least one linked or external linked account whose
     * schacHomeOrganization equals the argument ignoring case; only the argument is trimmed, not
     * the stored value.
     */
    private Criteria institutionCriteria(String schacHomeOrganization) {
        Pattern organization = exactIgnoreCase(schacHomeOrganization);
        //users can be present as linked account or as external linked account
        return new Criteria().orOperator(
                Criteria.where("linkedAccounts").elemMatch(Criteria.where("schacHomeOrganization").regex(organization)),
                Criteria.where("externalLinkedAccounts").elemMatch(Criteria.where("schacHomeOrganization").regex(organization)));
    }

    /**
     * Splits the trimmed query on whitespace, and each word becomes one criterion requiring a
     * case-insensitive substring match in at least one SEARCH_FIELDS field. For "foo bar", both
     * words must occur, possibly in different fields. Blank input adds no criteria, so search
     * lists the whole institution.
     */
    private List<Criteria> searchCriteria(String queryString) {
        if (!StringUtils.hasText(queryString)) {
            return List.of();
        }
        //One criterion per word, each further narrowing the result
        return Arrays.stream(queryString.trim().split("\\s+"))
                .map(word -> {
                    // Pattern.quote makes the word literal, so a typed "." or "*" is matched as
                    // that character and not as a regex operator.
                    Pattern contains = Pattern.compile(Pattern.quote(word), Pattern.CASE_INSENSITIVE);
                    Criteria[] fields = SEARCH_FIELDS.stream()
                            .map(field -> Criteria.where(field).regex(contains))
                            .toArray(Criteria[]::new);
                    return new Criteria().orOperator(fields);
                })
                .toList();
    }

    /**
     * Matches users having any one of the selected methods. Values other than app, passkey and
     * password are ignored.
     */
    private Criteria mfaCriteria(List<String> mfaMethods) {
        List<Criteria> methods = new ArrayList<>();
        if (mfaMethods.contains("app")) {
            //The app method matches on either of the underlying fields
            methods.add(Criteria.where("surfSecureId.phone-verified").exists(true));
            methods.add(Criteria.where("surfSecureId.recovery-code").exists(true));
        }
        if (mfaMethods.contains("passkey")) {
            // The element at index 0 exists only when the array has at least one entry, so an
            // empty credential list does not count.
            methods.add(Criteria.where("publicKeyCredentials.0").exists(true));
        }
        if (mfaMethods.contains("password")) {
            // Users whose password field is missing, null or an empty string are excluded.
            methods.add(Criteria.where("password").exists(true).nin(null, ""));
        }
        if (methods.isEmpty()) {
            //No (known) method selected: match nothing
            return Criteria.where("_id").exists(false);
        }
        return new Criteria().orOperator(methods.toArray(Criteria[]::new));
    }

    /**
     * Loads only the creation time and eduIDs of the institution's users and builds both dashboard
     * series in memory.
     */
    public ServiceDeskOverview overview(String schacHomeOrganization) {
        if (!StringUtils.hasText(schacHomeOrganization)) {
            return new ServiceDeskOverview(List.of(), List.of());
        }
        Query query = new Query(institutionCriteria(schacHomeOrganization));
        // Only these fields (plus the id) are filled on the loaded users, so the code below must
        // not read any other User field.
        query.fields().include("created").include("eduIDS");
        List<User> users = mongoTemplate.find(query, User.class);

        //Accounts without a creation date only count towards the baseline. The others are
        //grouped per week, keyed on the Monday that starts the week.
        long baseline = users.stream().filter(user -> user.getCreated() <= 0).count();
        // A sorted map, so firstKey is the earliest week. created is read as epoch seconds in UTC:
        // a user created on a Wednesday is counted under the Monday two days before, and a Monday
        // maps to itself.
        TreeMap<LocalDate, Long> perWeek = new TreeMap<>();
        users.stream()
                .filter(user -> user.getCreated() > 0)
                .map(user -> Instant.ofEpochSecond(user.getCreated()).atZone(ZoneOffset.UTC).toLocalDate()
                        .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))
                .forEach(monday -> perWeek.merge(monday, 1L, Long::sum));

        List<ServiceDeskOverview.AccountsPerWeek> accounts = new ArrayList<>();
        if (!perWeek.isEmpty()) {
            //Every week from the first dated account up to the current week;
            //the running total starts at the baseline.
            LocalDate last = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            LocalDate first = perWeek.firstKey();
            long total = baseline;
            // Walks week by week, so weeks with no new accounts still appear with added 0 and the
            // carried-over total. For example, a baseline of 2 and weeks with 3, 0 and 1 new
            // accounts give totals 5, 5 and 6. If the earliest dated account falls after the
            // current week, the loop adds nothing.
            for (LocalDate week = first; !week.isAfter(last); week = week.plusWeeks(1)) {
                long added = perWeek.getOrDefault(week, 0L);
                total += added;
                // The label uses the ISO week-based year, so a Monday in the last days of December
                // can be labelled week 01 of the following year. Week 3 is padded to "W03".
                accounts.add(new ServiceDeskOverview.AccountsPerWeek(
                        week.get(IsoFields.WEEK_BASED_YEAR) + "-W" + String.format("%02d", week.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)),
                        added,
                        total));
            }
        } else if (baseline > 0) {
            // When only undated accounts exist, a single row with an empty week label carries the
            // baseline as its total. When there are no users at all, the list stays empty.
            accounts.add(new ServiceDeskOverview.AccountsPerWeek("", 0, baseline));
        }

        //Users per service; each user counts once per service
        Map<String, Long> serviceUsers = new LinkedHashMap<>();
        for (User user : users) {
            // Each service is named by nameNl only when name is blank; otherwise it uses name,
            // falling back to entityId, and blank results are dropped. distinct() works per user,
            // so a user reaching the same service through two eduIDs adds 1, not 2.
            user.getEduIDS().stream()
                    .flatMap(eduID -> eduID.getServices().stream())
                    .map(sp -> StringUtils.hasText(sp.getNameNl()) && !StringUtils.hasText(sp.getName()) ? sp.getNameNl() : (StringUtils.hasText(sp.getName()) ? sp.getName() : sp.getEntityId()))
                    .filter(StringUtils::hasText)
                    .distinct()
                    .forEach(name -> serviceUsers.merge(name, 1L, Long::sum));
        }
        // Most users come first, and equal counts are ordered by name: (B,5), (A,5), (C,9) sorts
        // to C, A, B.
        List<ServiceDeskOverview.ServiceUsage> services = serviceUsers.entrySet().stream()
                .map(entry -> new ServiceDeskOverview.ServiceUsage(entry.getKey(), entry.getValue()))
                .sorted(Comparator.comparingLong(ServiceDeskOverview.ServiceUsage::users).reversed()
                        .thenComparing(ServiceDeskOverview.ServiceUsage::name))
                .toList();

        return new ServiceDeskOverview(accounts, services);
    }

    /**
     * The details of a user, scoped to the institution so that users of other institutions
     * cannot be retrieved by id.
     */
    public Optional<ServiceDeskUserDetail> findDetail(String id, String schacHomeOrganization) {
        if (!StringUtils.hasText(schacHomeOrganization) || !StringUtils.hasText(id)) {
            return Optional.empty();
        }
        Query query = new Query(new Criteria().andOperator(Criteria.where("_id").is(id), institutionCriteria(schacHomeOrganization)));
        User user = mongoTemplate.findOne(query, User.class);
        if (user == null) {
            return Optional.empty();
        }
        // Lists each distinct idpScoping enum name across all external linked accounts, skipping
        // accounts without one. Unlike affiliations, this list is not limited to the given
        // institution.
        List<String> verifiedBy = user.getExternalLinkedAccounts().stream()
                .map(ExternalLinkedAccount::getIdpScoping)
                .filter(Objects::nonNull)
                .map(Enum::name)
                .distinct()
                .toList();
        // Names count as verified when any external linked account reports validated names,
        // whatever its institution.
        boolean namesVerified = user.getExternalLinkedAccounts().stream().anyMatch(ExternalLinkedAccount::areNamesValidated);
        return Optional.of(new ServiceDeskUserDetail(
                user.getId(), user.getUid(), user.getEduPersonPrincipalName(), user.getEmail(),
                user.getDerivedGivenName(), user.getDerivedFamilyName(), user.getChosenName(), user.getDerivedDateOfBirth(),
                namesVerified, user.isBlocked(), mfaMethods(user), affiliations(user, schacHomeOrganization), verifiedBy, activities(user)));
    }

    /**
     * Blocks a user within the given institution, returning whether a user was found.
     */
    public boolean block(String id, String schacHomeOrganization) {
        if (!StringUtils.hasText(schacHomeOrganization) || !StringUtils.hasText(id)) {
            return false;
        }
        Query query = new Query(new Criteria().andOperator(Criteria.where("_id").is(id), institutionCriteria(schacHomeOrganization)));
        // Uses the matched count rather than the modified count, so blocking an already blocked
        // user still returns true. Only the blocked flag is written.
        return mongoTemplate.updateFirst(query, new Update().set("blocked", true), User.class).getMatchedCount() > 0;
    }

    /**
     * The user's activities, newest first, including per service a first-login and a
     * last-login entry.
     */
    private List<Activity> activities(User user) {
        List<Activity> activities = new ArrayList<>(user.allActivities());
        for (EduID eduID : user.getEduIDS()) {
            for (ServiceProvider sp : eduID.getServices()) {
                // Creates a new context map per service, shared by that service's first-login and
                // last-login entries.
                Map<String, String> context = new LinkedHashMap<>();
                // Unlike overview, nameNl never replaces name here; it is kept separately under
                // serviceNl.
                context.put("service", StringUtils.hasText(sp.getName()) ? sp.getName() : sp.getEntityId());
                if (StringUtils.hasText(sp.getNameNl())) {
                    context.put("serviceNl", sp.getNameNl());
                }
                // Falls back to the eduID's creation time when the service has none of its own.
                // With neither set, no first-login entry is added.
                Date first = sp.getCreatedAt() != null ? sp.getCreatedAt() : eduID.getCreatedAt();
                if (first != null) {
                    activities.add(new Activity(user.getId(), ActivityEvent.SERVICE_FIRST_LOGIN, first, context));
                }
                // Skipped when the last login equals the first-login time, so a single visit does
                // not produce two entries. It is still added when first is null.
                if (sp.getLastLogin() != null && !sp.getLastLogin().equals(first)) {
                    activities.add(new Activity(user.getId(), ActivityEvent.SERVICE_LAST_LOGIN, sp.getLastLogin(), context));
                }
            }
        }
        // nullsFirst followed by reversed puts undated activities last, after the oldest dated
        // ones.
        activities.sort(Comparator.comparing(Activity::getDateTime, Comparator.nullsFirst(Comparator.naturalOrder())).reversed());
        return activities;
    }

    /**
     * The display name is chosenName (or givenName when that is blank) plus familyName, joined
     * with a space after blank parts are dropped. A blank chosen name, given name "Ann" and blank
     * family name give "Ann"; all blank gives an empty string.
     */
    private ServiceDeskUser toServiceDeskUser(User user, String schacHomeOrganization) {
        String name = String.join(" ", Stream.of(
                        StringUtils.hasText(user.getChosenName()) ? user.getChosenName() : user.getGivenName(),
                        user.getFamilyName()).filter(StringUtils::hasText).toList());
        return new ServiceDeskUser(
                user.getId(),
                user.getUid(),
                name,
                user.getEmail(),
                user.isBlocked(),
                mfaMethods(user),
                affiliations(user, schacHomeOrganization));
    }

    /**
     * Labels come in the fixed order app, passkey, password, the same values mfaCriteria accepts
     * as filters.
     */
    private List<String> mfaMethods(User user) {
        List<String> mfaMethods = new ArrayList<>();
        if (user.hasSecondFactor()) {
            mfaMethods.add("app");
        }
        if (!CollectionUtils.isEmpty(user.getPublicKeyCredentials())) {
            mfaMethods.add("passkey");
        }
        if (StringUtils.hasText(user.getPassword())) {
            mfaMethods.add("password");
        }
        return mfaMethods;
    }

    /**
     * Collects affiliations from both kinds of account, but only from those whose organization
     * equals the argument ignoring case. Duplicates are removed while first-seen order is kept.
     */
    private List<String> affiliations(User user, String schacHomeOrganization) {
        List<String> affiliations = new ArrayList<>();
        user.getLinkedAccounts().stream()
                .filter(account -> schacHomeOrganization.equalsIgnoreCase(account.getSchacHomeOrganization()))
                .map(LinkedAccount::getEduPersonAffiliations)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .forEach(affiliations::add);
        user.getExternalLinkedAccounts().stream()
                .filter(account -> schacHomeOrganization.equalsIgnoreCase(account.getSchacHomeOrganization()))
                .map(ExternalLinkedAccount::getAffiliations)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .forEach(affiliations::add);
        return affiliations.stream().distinct().toList();
    }

    private Pattern exactIgnoreCase(String value) {
        // Anchored and quoted, so the whole trimmed value must match literally: "a.b" matches
        // "A.B" but neither "xa.b" nor "axb".
        return Pattern.compile("^" + Pattern.quote(value.trim()) + "$", Pattern.CASE_INSENSITIVE);
    }
}
