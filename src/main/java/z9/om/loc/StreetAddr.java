/*
 * An immutable postal address: the public constructor sets the six fields once and getters read
 * them. Hibernate uses the protected constructor and writes the fields directly. There are only
 * two address lines, so a BadgeHub address's line3 has no place here.
 */
package z9.om.loc;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

/** A postal address. */
@Embeddable
@Access(AccessType.FIELD)
public class StreetAddr {

    private String line1;

    private String line2;

    private String city;

    private String state;

    private String zip;

    private String country;

    protected StreetAddr() {
    }

    public StreetAddr(String line1, String line2, String city, String state, String zip, String country) {
        this.line1 = line1;
        this.line2 = line2;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.country = country;
    }

    public String getLine1() {
        return line1;
    }

    public String getLine2() {
        return line2;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public String getCountry() {
        return country;
    }
}
