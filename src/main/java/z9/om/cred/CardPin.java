package z9.om.cred;

import java.math.BigInteger;
import javax.persistence.Column;
import javax.persistence.Embeddable;

/** What a credential presents at a reader: a card number with its facility code, or a PIN. */
@Embeddable
public class CardPin {

    private String pin;

    /** A whole number that may be longer than a long. */
    @Column(precision = 64, scale = 0)
    private BigInteger credNum;

    private Integer facilityCode;

    private Boolean pinUnique;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public BigInteger getCredNum() {
        return credNum;
    }

    public void setCredNum(BigInteger credNum) {
        this.credNum = credNum;
    }

    public Integer getFacilityCode() {
        return facilityCode;
    }

    public void setFacilityCode(Integer facilityCode) {
        this.facilityCode = facilityCode;
    }

    public Boolean getPinUnique() {
        return pinUnique;
    }

    public void setPinUnique(Boolean pinUnique) {
        this.pinUnique = pinUnique;
    }
}
