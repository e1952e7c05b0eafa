/*
 * An account of the user verified by an external identity provider, such as a bank or a
 * government service, possibly carrying an institution and the names it validated.
 */
package briteno.model;

import java.util.Date;
import java.util.List;

import org.springframework.util.StringUtils;

public class ExternalLinkedAccount {

    private String schacHomeOrganization;
    private List<String> affiliations;
    private IdpScoping idpScoping;
    private String givenName;
    private String familyName;
    private Date dateOfBirth;

    /**
     * The institution that the account belongs to, if any.
     */
    public String getSchacHomeOrganization() {
        return schacHomeOrganization;
    }

    /**
     * The user's affiliations at that institution.
     */
    public List<String> getAffiliations() {
        return affiliations;
    }

    /**
     * The kind of identity provider that verified the account.
     */
    public IdpScoping getIdpScoping() {
        return idpScoping;
    }

    /**
     * The given name as the identity provider reported it.
     */
    public String getGivenName() {
        return givenName;
    }

    /**
     * The family name as the identity provider reported it.
     */
    public String getFamilyName() {
        return familyName;
    }

    /**
     * The date of birth as the identity provider reported it.
     */
    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * True when the identity provider reported both names.
     */
    public boolean areNamesValidated() {
        return StringUtils.hasText(givenName) && StringUtils.hasText(familyName);
    }
}
