/*
 * Dashboard data: weekly new and running account totals, plus user counts per service.
 */
package briteno.model;

import java.util.List;

public record ServiceDeskOverview(List<AccountsPerWeek> accounts, List<ServiceUsage> services) {

    public record AccountsPerWeek(String week, long added, long total) {
    }

    public record ServiceUsage(String name, long users) {
    }

}
