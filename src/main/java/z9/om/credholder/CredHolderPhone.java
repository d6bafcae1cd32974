/*
 * A phone number with its kind, stored as a row of CredHolder's phones collection. Hibernate
 * builds it through the protected constructor.
 */
package z9.om.credholder;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import org.hibernate.annotations.Parent;

/** A phone number of a CredHolder. */
@Embeddable
@Access(AccessType.FIELD)
public class CredHolderPhone {

    @Enumerated(EnumType.STRING)
    private CredHolderPhoneType type;

    private String phone;

    @Parent
    private CredHolder credHolder;

    protected CredHolderPhone() {
    }

    public CredHolderPhone(CredHolderPhoneType type, String phone) {
        this.type = type;
        this.phone = phone;
    }

    public CredHolderPhoneType getType() {
        return type;
    }

    public String getPhone() {
        return phone;
    }

    public CredHolder getCredHolder() {
        return credHolder;
    }

    public void setCredHolder(CredHolder credHolder) {
        this.credHolder = credHolder;
    }
}
