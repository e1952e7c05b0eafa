/*
 * A service that a user logged in to with an eduID, with the first and the latest login.
 */
package briteno.model;

import java.util.Date;

public class ServiceProvider {

    private String entityId;
    private String name;
    private String nameNl;
    private Date createdAt;
    private Date lastLogin;

    /**
     * The service's entity id.
     */
    public String getEntityId() {
        return entityId;
    }

    /**
     * The service's name.
     */
    public String getName() {
        return name;
    }

    /**
     * The service's Dutch name.
     */
    public String getNameNl() {
        return nameNl;
    }

    /**
     * The time of the first login to the service.
     */
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * The time of the latest login to the service.
     */
    public Date getLastLogin() {
        return lastLogin;
    }
}
