/*
 * One eduID of a user, with the services it was used to log in to.
 */
package briteno.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EduID {

    private Date createdAt;
    private List<ServiceProvider> services = new ArrayList<>();

    /**
     * When the eduID was created.
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * The services logged in to with this eduID.
     */
    public List<ServiceProvider> getServices() {
        return services;
    }
}
