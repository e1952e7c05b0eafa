/*
 * The kinds of identity provider that can verify an external linked account.
 */
package briteno.model;

public enum IdpScoping {
    BANK, GOVERNMENT, INSTITUTION
}
