/*
 * One row of the service desk's user listing.
 */
package briteno.model;

import java.util.List;

public record ServiceDeskUser(String id, String uid, String name, String email, boolean blocked,
                              List<String> mfaMethods, List<String> affiliations) {
}
