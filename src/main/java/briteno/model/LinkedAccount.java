/*
 * An account of the user at an institution, linked through that institution's login.
 */
package briteno.model;

import java.util.List;

public class LinkedAccount {

    private String schacHomeOrganization;
    private List<String> eduPersonAffiliations;

    /**
     * The institution that the account belongs to.
     */
    public String getSchacHomeOrganization() {
        return schacHomeOrganization;
    }

    /**
     * The user's affiliations at that institution, such as student or employee.
     */
    public List<String> getEduPersonAffiliations() {
        return eduPersonAffiliations;
    }
}
