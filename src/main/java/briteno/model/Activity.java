/*
 * One event in a user's activity list, stored on the user or derived from its services. Spring
 * Data reads stored activities through the constructor.
 */
package briteno.model;

import java.util.Date;
import java.util.Map;

public class Activity {

    private final String userId;
    private final ActivityEvent event;
    private final Date dateTime;
    private final Map<String, String> context;

    /**
     * An event of the given user at the given time, with details such as the service.
     */
    public Activity(String userId, ActivityEvent event, Date dateTime, Map<String, String> context) {
        this.userId = userId;
        this.event = event;
        this.dateTime = dateTime;
        this.context = context;
    }

    /**
     * The id of the user the event belongs to.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * What happened.
     */
    public ActivityEvent getEvent() {
        return event;
    }

    /**
     * When it happened, or null when unknown.
     */
    public Date getDateTime() {
        return dateTime;
    }

    /**
     * Details of the event, such as the service.
     */
    public Map<String, String> getContext() {
        return context;
    }

    /**
     * The event, its time and its context, for listings.
     */
    @Override
    public String toString() {
        return "Activity[event=" + event + ", dateTime=" + dateTime + ", context=" + context + "]";
    }
}
