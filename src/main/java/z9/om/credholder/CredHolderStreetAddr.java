/*
 * A postal address with its kind, stored as a row of CredHolder's streetAddrs collection. The
 * nested StreetAddr's fields become columns of that same row.
 */
package z9.om.credholder;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import z9.om.loc.StreetAddr;

/** A postal address of a CredHolder. */
@Embeddable
@Access(AccessType.FIELD)
public class CredHolderStreetAddr {

    @Enumerated(EnumType.STRING)
    private CredHolderStreetAddrType type;

    /**
     * Nested embeddable; Hibernate loads it as null when every address column is null.
     */
    @Embedded
    private StreetAddr streetAddr;

    protected CredHolderStreetAddr() {
    }

    public CredHolderStreetAddr(CredHolderStreetAddrType type, StreetAddr streetAddr) {
        this.type = type;
        this.streetAddr = streetAddr;
    }

    public CredHolderStreetAddrType getType() {
        return type;
    }

    public StreetAddr getStreetAddr() {
        return streetAddr;
    }
}
