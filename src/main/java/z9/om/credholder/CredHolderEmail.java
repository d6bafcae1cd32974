/*
 * An email address with its kind, stored as a row of CredHolder's emails collection. Hibernate
 * fills the fields directly after calling the protected no-argument constructor, and in code the
 * public constructor is the only way to set them.
 */
package z9.om.credholder;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/** An email address of a CredHolder. */
@Embeddable
@Access(AccessType.FIELD)
public class CredHolderEmail {

    @Enumerated(EnumType.STRING)
    private CredHolderEmailType type;

    private String email;

    protected CredHolderEmail() {
    }

    public CredHolderEmail(CredHolderEmailType type, String email) {
        this.type = type;
        this.email = email;
    }

    public CredHolderEmailType getType() {
        return type;
    }

    public String getEmail() {
        return email;
    }
}
