/*
 * Embedded in CredHolder, so twoFactorRequired is a nullable column of the holder's own row rather
 * than a table of its own.
 */
package z9.om.cred.priv;

import javax.persistence.Embeddable;

/** How the applications treat a CredHolder's sign-in. */
@Embeddable
public class AppAccessModifiers {

    private Boolean twoFactorRequired;

    public Boolean getTwoFactorRequired() {
        return twoFactorRequired;
    }

    public void setTwoFactorRequired(Boolean twoFactorRequired) {
        this.twoFactorRequired = twoFactorRequired;
    }
}
