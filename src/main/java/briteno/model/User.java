/*
 * A user document of the users collection, as the service desk reads it. Collections start
 * empty, so a field that a document lacks, or that a projection leaves out, reads as an empty
 * list or map. The derived names and date of birth prefer what an external linked account
 * verified over what the user entered.
 */
package briteno.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "users")
public class User {

    @Id
    private String id;
    private String uid;
    private String eduPersonPrincipalName;
    private String email;
    private String givenName;
    private String familyName;
    private String chosenName;
    private String password;
    private boolean blocked;
    /**
     * Creation time in epoch seconds; 0 when unknown.
     */
    private long created;
    private Map<String, Object> surfSecureId = new HashMap<>();
    private List<Object> publicKeyCredentials = new ArrayList<>();
    private List<LinkedAccount> linkedAccounts = new ArrayList<>();
    private List<ExternalLinkedAccount> externalLinkedAccounts = new ArrayList<>();
    private List<EduID> eduIDS = new ArrayList<>();
    private List<Activity> activities = new ArrayList<>();

    /**
     * The document id.
     */
    public String getId() {
        return id;
    }

    /**
     * The user's unique identifier.
     */
    public String getUid() {
        return uid;
    }

    /**
     * The principal name, scoped to the user's home organization.
     */
    public String getEduPersonPrincipalName() {
        return eduPersonPrincipalName;
    }

    /**
     * The user's email address.
     */
    public String getEmail() {
        return email;
    }

    /**
     * The given name as the user entered it.
     */
    public String getGivenName() {
        return givenName;
    }

    /**
     * The family name as the user entered it.
     */
    public String getFamilyName() {
        return familyName;
    }

    /**
     * The name the user prefers to be called by.
     */
    public String getChosenName() {
        return chosenName;
    }

    /**
     * The password hash, or null when the user has none.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Whether the account is blocked.
     */
    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Creation time in epoch seconds; 0 when unknown.
     */
    public long getCreated() {
        return created;
    }

    /**
     * The registered passkeys.
     */
    public List<Object> getPublicKeyCredentials() {
        return publicKeyCredentials;
    }

    /**
     * Accounts linked through an institution's login.
     */
    public List<LinkedAccount> getLinkedAccounts() {
        return linkedAccounts;
    }

    /**
     * Accounts linked through an external identity provider.
     */
    public List<ExternalLinkedAccount> getExternalLinkedAccounts() {
        return externalLinkedAccounts;
    }

    /**
     * The eduIDs of the user, each with the services it was used for.
     */
    public List<EduID> getEduIDS() {
        return eduIDS;
    }

    /**
     * True when the user set up the app: a verified phone or a recovery code.
     */
    public boolean hasSecondFactor() {
        return surfSecureId.containsKey("phone-verified") || surfSecureId.containsKey("recovery-code");
    }

    /**
     * The activities stored on the user.
     */
    public List<Activity> allActivities() {
        return activities;
    }

    /**
     * The given name of the first external linked account with validated names, else the
     * user's own.
     */
    public String getDerivedGivenName() {
        return validatedNames().map(ExternalLinkedAccount::getGivenName).findFirst().orElse(givenName);
    }

    /**
     * The family name of the first external linked account with validated names, else the
     * user's own.
     */
    public String getDerivedFamilyName() {
        return validatedNames().map(ExternalLinkedAccount::getFamilyName).findFirst().orElse(familyName);
    }

    /**
     * The date of birth of the first external linked account that has one, else null.
     */
    public Date getDerivedDateOfBirth() {
        return externalLinkedAccounts.stream()
                .map(ExternalLinkedAccount::getDateOfBirth)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * The external linked accounts whose names are validated, in stored order.
     */
    private Stream<ExternalLinkedAccount> validatedNames() {
        return externalLinkedAccounts.stream().filter(ExternalLinkedAccount::areNamesValidated);
    }
}
