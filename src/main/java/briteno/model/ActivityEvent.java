/*
 * The kinds of event in a user's activity list.
 */
package briteno.model;

public enum ActivityEvent {
    SERVICE_FIRST_LOGIN, SERVICE_LAST_LOGIN
}
