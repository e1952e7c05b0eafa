/*
 * Runs ServiceDeskUserRepository on a MongoTemplate connected to mongo-java-server, the
 * in-memory stand-in for MongoDB, with users inserted as plain JSON documents.
 */
package briteno.repository;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import briteno.model.Activity;
import briteno.model.ServiceDeskOverview;
import briteno.model.ServiceDeskOverview.AccountsPerWeek;
import briteno.model.ServiceDeskOverview.ServiceUsage;
import briteno.model.ServiceDeskUser;
import briteno.model.ServiceDeskUserDetail;
import briteno.model.ServiceDeskUserSearchResult;

import com.mongodb.client.MongoClients;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Exercises the repository's search, overview, findDetail and block jobs against an in-memory
 * MongoDB server, storing users as parsed JSON so that any field a test leaves out is absent from
 * the stored document. The server, template and repository are static and built once before all
 * tests. Each test starts from an empty users collection, so only its own inserts decide the
 * results. Most users come from uni, which ties them to uni.nl through a linked account, and the
 * search helper fixes that institution, ascending order, page 0 and page size 10.
 */
class ServiceDeskUserRepositoryTest {

    private static MongoServer server;
    /**
     * Feeds and clears the users collection directly and also backs the repository, so both see
     * the same "servicedesk" database.
     */
    private static MongoTemplate mongoTemplate;
    private static ServiceDeskUserRepository repository;

    @BeforeAll
    static void startServer() {
        server = new MongoServer(new MemoryBackend());
        // bindAndGetConnectionString binds the server and returns the address that the client then
        // connects to.
        mongoTemplate = new MongoTemplate(MongoClients.create(server.bindAndGetConnectionString()), "servicedesk");
        repository = new ServiceDeskUserRepository(mongoTemplate);
    }

    @AfterAll
    static void stopServer() {
        server.shutdownNow();
    }

    @BeforeEach
    void clear() {
        // An empty filter matches every document, so no test sees another's users, whatever order
        // the tests run in.
        mongoTemplate.getCollection("users").deleteMany(new Document());
    }

    /**
     * Inserts each JSON document into the users collection.
     */
    private static void insert(String... users) {
        for (String user : users) {
            // Document.parse accepts relaxed JSON, so tests can write unquoted keys, single quotes
            // and {$date: ...} values.
            mongoTemplate.getCollection("users").insertOne(Document.parse(user));
        }
    }

    /**
     * A user of uni.nl with the given id and extra fields.
     */
    private static String uni(String id, String fields) {
        // fields is pasted right after the linkedAccounts array, so it must be empty or start with
        // a comma; uni("u1", ", blocked: true") yields {_id: 'u1', linkedAccounts: [...], blocked:
        // true}.
        return "{_id: '" + id + "', linkedAccounts: [{schacHomeOrganization: 'uni.nl'}]" + fields + "}";
    }

    private static List<String> ids(ServiceDeskUserSearchResult result) {
        // Keeps the repository's order, so containsExactly also checks sorting.
        return result.users().stream().map(ServiceDeskUser::id).toList();
    }

    private static List<String> search(String query, List<String> mfa, Boolean blocked) {
        return ids(repository.search("uni.nl", query, mfa, blocked, null, true, 0, 10));
    }

    @Test
    void searchListsTheInstitutionsUsers() {
        insert("{_id: 'u1', email: 'ann@uni.nl', givenName: 'Ann', familyName: 'Smith', password: 'x',"
                + " linkedAccounts: [{schacHomeOrganization: 'uni.nl', eduPersonAffiliations: ['student']}]}");

        // An empty query still returns the user, so a blank query filters nothing.
        ServiceDeskUserSearchResult result = repository.search("uni.nl", "", null, null, null, true, 0, 10);

        // The name joins given and family name, uid is null because the document has none,
        // "password" comes from the non-empty password, and the affiliations come from the uni.nl
        // linked account.
        assertThat(result.users()).containsExactly(new ServiceDeskUser("u1", null, "Ann Smith", "ann@uni.nl", false,
                List.of("password"), List.of("student")));
        assertThat(result.total()).isEqualTo(1);
    }

    @Test
    void searchScopesToTheInstitutionAndEveryWord() {
        // u2 matches only through an uppercase external account, u3's "xuni.nl" must not count as
        // a partial match, and u4 belongs elsewhere.
        insert(uni("u1", ", givenName: 'Ann', familyName: 'Smith'"),
                "{_id: 'u2', givenName: 'Ann', externalLinkedAccounts: [{schacHomeOrganization: 'UNI.NL'}]}",
                "{_id: 'u3', givenName: 'Ann', linkedAccounts: [{schacHomeOrganization: 'xuni.nl'}]}",
                "{_id: 'u4', givenName: 'Ann', externalLinkedAccounts: [{schacHomeOrganization: 'other.nl'}]}");

        // Padding and mixed case in the organization argument still find u1 and u2, so the
        // organization is expected to match as a whole value, ignoring case and surrounding
        // spaces.
        assertThat(ids(repository.search(" Uni.nl ", null, null, null, null, true, 0, 10))).containsExactlyInAnyOrder("u1", "u2");
        // Words may come in any order and case, and "smi" matches Smith as a prefix.
        assertThat(search("smi ANN", null, null)).containsExactly("u1");
        // Every word must match, so "jones" excludes Ann.
        assertThat(search("ann jones", null, null)).isEmpty();
    }

    @Test
    void searchFiltersOnMfaMethods() {
        // noKeys, nullPassword and emptyPassword hold an empty passkey list, a null password and
        // an empty password; none of these may count as a method.
        insert(uni("app", ", surfSecureId: {'recovery-code': 'c'}"),
                uni("noKeys", ", publicKeyCredentials: []"),
                uni("passkey", ", publicKeyCredentials: [{name: 'key'}]"),
                uni("password", ", password: 'secret'"),
                uni("nullPassword", ", password: null"),
                uni("emptyPassword", ", password: ''"));

        assertThat(search(null, List.of("app"), null)).containsExactly("app");
        assertThat(search(null, List.of("passkey"), null)).containsExactly("passkey");
        assertThat(search(null, List.of("password"), null)).containsExactly("password");
        // No stored field yields "sms", so the filter returns nobody.
        assertThat(search(null, List.of("sms"), null)).isEmpty();
    }

    @Test
    void searchFiltersOnBlocked() {
        insert(uni("blocked", ", blocked: true"), uni("unblocked", ", blocked: false"), uni("missing", ""));

        assertThat(search(null, null, true)).containsExactly("blocked");
        // A user with no blocked field counts as unblocked.
        assertThat(search(null, null, false)).containsExactlyInAnyOrder("unblocked", "missing");
    }

    @Test
    void searchCountsSortsAndPages() {
        insert(uni("u1", ", email: 'a@x', familyName: 'Bakker', givenName: 'Bo'"),
                uni("u2", ", email: 'c@x', familyName: 'Bakker', givenName: 'Bo'"),
                uni("u3", ", email: 'b@x', familyName: 'Akker', givenName: 'Zoe'"));

        // Descending by email: c@x, b@x, a@x.
        assertThat(ids(repository.search("uni.nl", null, null, null, "email", false, 0, 10))).containsExactly("u2", "u3", "u1");
        // Names descend, while the email tie-break stays ascending.
        assertThat(ids(repository.search("uni.nl", null, null, null, null, false, 0, 10))).containsExactly("u1", "u2", "u3");
        // With two per page, page 1 holds only the third user, yet total still counts all three.
        ServiceDeskUserSearchResult second = repository.search("uni.nl", null, null, null, null, true, 1, 2);
        assertThat(ids(second)).containsExactly("u2");
        assertThat(second.total()).isEqualTo(3);
        // Page -1 and size 0 are clamped to page 0 and size 1, and the result reports the clamped
        // values.
        ServiceDeskUserSearchResult clamped = repository.search("uni.nl", null, null, null, null, true, -1, 0);
        assertThat(ids(clamped)).containsExactly("u3");
        assertThat(List.of(clamped.page(), clamped.pageSize())).containsExactly(0, 1);
        // A size above 100 is capped at 100.
        assertThat(repository.search("uni.nl", null, null, null, null, true, 0, 500).pageSize()).isEqualTo(100);
    }

    @Test
    void searchBuildsTheNameAndAnswersABlankOrganization() {
        // u1's chosen name replaces the given name, u2's blank chosen name falls back to the given
        // name, and u2 has no family name.
        insert(uni("u1", ", chosenName: 'Bo', givenName: 'Robert', familyName: 'Bakker'"),
                uni("u2", ", chosenName: ' ', givenName: 'Ann'"));

        assertThat(repository.search("uni.nl", null, null, null, null, true, 0, 10).users())
                .extracting(ServiceDeskUser::name).containsExactly("Ann", "Bo Bakker");
        // A blank organization answers an empty result that echoes page 7 and size 500 unclamped.
        assertThat(repository.search(" ", null, null, null, null, true, 7, 500))
                .isEqualTo(new ServiceDeskUserSearchResult(List.of(), 0, 7, 500));
    }

    @Test
    void overviewCountsWeeksAndServices() {
        // 2025-12-31 falls in ISO week 2026-W01, 2026-01-14 in 2026-W03.
        insert(uni("u1", ", created: 1767182400, eduIDS: [{services: [{name: 'Mail'}]}]"),
                uni("u2", ", created: 1768392000"),
                uni("u3", ""));

        ServiceDeskOverview overview = repository.overview("uni.nl");

        // Counts the ISO weeks from 2025-12-29, the Monday of 2026-W01, through the Monday of the
        // current UTC week, inclusive; if today fell in 2026-W03, between gives 2 and the +1 makes
        // 3.
        long weeks = ChronoUnit.WEEKS.between(LocalDate.of(2025, 12, 29),
                LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))) + 1;
        // Each entry holds the week's new accounts and a running total that starts with the
        // undated u3, so W01 shows 1 new and 2 in total; W02 shows no new accounts but still
        // appears.
        assertThat(overview.accounts()).hasSize((int) weeks).startsWith(
                new AccountsPerWeek("2026-W01", 1, 2), new AccountsPerWeek("2026-W02", 0, 2), new AccountsPerWeek("2026-W03", 1, 3));
        // The last week's total covers all three users.
        assertThat(overview.accounts().get((int) weeks - 1).total()).isEqualTo(3);
        assertThat(overview.services()).containsExactly(new ServiceUsage("Mail", 1));
    }

    @Test
    void overviewNamesAndRanksServices() {
        insert(uni("u1", ", eduIDS: [{services: [{name: 'Mail', nameNl: 'Post'}, {name: '', nameNl: 'Rooster'}]},"
                        + " {services: [{name: 'Mail'}]}]"),
                uni("u2", ", eduIDS: [{services: [{entityId: 'https://wiki'}, {nameNl: 'Rooster'}, {name: 'Mail'}]}]"),
                uni("u3", ", eduIDS: [{services: [{entityId: 'https://apps'}]}]"));

        assertThat(repository.overview("uni.nl").services()).containsExactly(new ServiceUsage("Mail", 2),
                new ServiceUsage("Rooster", 2), new ServiceUsage("https://apps", 1), new ServiceUsage("https://wiki", 1));
    }

    @Test
    void overviewOfUndatedUsersAndOfABlankOrganization() {
        insert(uni("u1", ""), uni("u2", ", created: 0"));

        // Missing and zero creation times both count as undated and share one entry with an empty
        // week label.
        assertThat(repository.overview("uni.nl").accounts()).containsExactly(new AccountsPerWeek("", 0, 2));
        // A blank organization gives empty lists.
        assertThat(repository.overview("")).isEqualTo(new ServiceDeskOverview(List.of(), List.of()));
    }

    @Test
    void findDetailPrefersVerifiedData() {
        // The first BANK account has only a given name, so the GOVERNMENT account supplies both
        // names and the date of birth.
        insert("{_id: 'u1', givenName: 'Bob', familyName: 'B', chosenName: 'Bobby', surfSecureId: {'phone-verified': true},"
                + " linkedAccounts: [{schacHomeOrganization: 'uni.nl', eduPersonAffiliations: ['student', 'member']},"
                + " {schacHomeOrganization: 'other.nl', eduPersonAffiliations: ['staff']}],"
                + " externalLinkedAccounts: [{idpScoping: 'BANK', givenName: 'Robert'},"
                + " {idpScoping: 'GOVERNMENT', givenName: 'Robert', familyName: 'Bakker', dateOfBirth: {$date: '1990-02-03T00:00:00Z'}},"
                + " {idpScoping: 'BANK', schacHomeOrganization: 'uni.nl', affiliations: ['member', 'affiliate']}]}");

        ServiceDeskUserDetail detail = repository.findDetail("u1", "uni.nl").orElseThrow();

        assertThat(List.of(detail.givenName(), detail.familyName(), detail.chosenName())).containsExactly("Robert", "Bakker", "Bobby");
        assertThat(detail.dateOfBirth().toInstant()).hasToString("1990-02-03T00:00:00Z");
        assertThat(detail.namesVerified()).isTrue();
        // phone-verified alone yields "app", since there is no password and no passkey.
        assertThat(detail.mfaMethods()).containsExactly("app");
        // Each external account's scoping is listed once, in stored order, so the second BANK adds
        // nothing.
        assertThat(detail.verifiedBy()).containsExactly("BANK", "GOVERNMENT");
        // Merges affiliations from uni.nl's linked and external accounts, keeps "member" once and
        // leaves out other.nl's "staff".
        assertThat(detail.affiliations()).containsExactly("student", "member", "affiliate");
    }

    @Test
    void findDetailListsActivitiesNewestFirst() {
        // Mail has no createdAt, so its first login takes the eduID's 2026-01-01; the wiki logged
        // in first and last at the same moment and yields only a first-login entry; "Old" has no
        // time.
        insert(uni("u1", ", activities: [{userId: 'u1', event: 'SERVICE_LAST_LOGIN', context: {service: 'Old'}},"
                + " {userId: 'u1', event: 'SERVICE_FIRST_LOGIN', dateTime: {$date: '2026-03-01T00:00:00Z'}, context: {service: 'New'}}],"
                + " eduIDS: [{createdAt: {$date: '2026-01-01T00:00:00Z'}, services: ["
                + "{name: 'Mail', nameNl: 'Post', lastLogin: {$date: '2026-02-01T00:00:00Z'}},"
                + " {entityId: 'https://wiki', createdAt: {$date: '2026-01-05T00:00:00Z'}, lastLogin: {$date: '2026-01-05T00:00:00Z'}}]}]"));

        List<Activity> activities = repository.findDetail("u1", "uni.nl").orElseThrow().activities();

        // Newest first: 03-01, 02-01, 01-05, 01-01, then the undated "Old" last.
        assertThat(activities).extracting(activity -> activity.getEvent() + " " + activity.getContext().get("service"))
                .containsExactly("SERVICE_FIRST_LOGIN New", "SERVICE_LAST_LOGIN Mail", "SERVICE_FIRST_LOGIN https://wiki",
                        "SERVICE_FIRST_LOGIN Mail", "SERVICE_LAST_LOGIN Old");
        assertThat(activities.get(3).getDateTime().toInstant()).hasToString("2026-01-01T00:00:00Z");
        // The Dutch name is carried in the context under serviceNl.
        assertThat(activities.get(3).getContext()).containsEntry("serviceNl", "Post");
    }

    @Test
    void findDetailStaysWithinTheInstitution() {
        insert("{_id: 'u1', linkedAccounts: [{schacHomeOrganization: 'other.nl'}]}", uni("u2", ""));

        // u1 exists but belongs to other.nl, so it is not found.
        assertThat(repository.findDetail("u1", "uni.nl")).isEmpty();
        assertThat(repository.findDetail(" ", "uni.nl")).isEmpty();
    }

    @Test
    void blockBlocksOnlyWithinTheInstitution() {
        insert(uni("u1", ""), "{_id: 'u2', linkedAccounts: [{schacHomeOrganization: 'other.nl'}]}");

        assertThat(repository.block("u1", "uni.nl")).isTrue();
        assertThat(repository.findDetail("u1", "uni.nl").orElseThrow().blocked()).isTrue();
        // A user of another institution is refused and stays unblocked, as read back under
        // other.nl.
        assertThat(repository.block("u2", "uni.nl")).isFalse();
        assertThat(repository.findDetail("u2", "other.nl").orElseThrow().blocked()).isFalse();
        // An empty id blocks nothing.
        assertThat(repository.block("", "uni.nl")).isFalse();
    }
}
