/*
 * The details of one user as the service desk shows them, with verified names preferred.
 */
package briteno.model;

import java.util.Date;
import java.util.List;

public record ServiceDeskUserDetail(String id, String uid, String eduPersonPrincipalName, String email,
                                    String givenName, String familyName, String chosenName, Date dateOfBirth,
                                    boolean namesVerified, boolean blocked, List<String> mfaMethods,
                                    List<String> affiliations, List<String> verifiedBy, List<Activity> activities) {
}
