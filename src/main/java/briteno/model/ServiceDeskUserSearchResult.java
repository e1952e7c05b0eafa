/*
 * One page of the service desk's user listing, with the total of all matching users.
 */
package briteno.model;

import java.util.List;

public record ServiceDeskUserSearchResult(List<ServiceDeskUser> users, long total, int page, int pageSize) {
}
