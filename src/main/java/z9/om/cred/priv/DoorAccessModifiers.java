/*
 * Embedded in CredHolder, so its four flags are nullable columns of the holder's row. Hibernate
 * loads the whole object as null when all four are null, so readers must allow for a null object
 * as well as null flags.
 */
package z9.om.cred.priv;

import javax.persistence.Embeddable;

/** How doors treat a CredHolder beyond its privileges. */
@Embeddable
public class DoorAccessModifiers {

    /**
     * Each flag is a Boolean, so null is a third state apart from true and false.
     */
    private Boolean extDoorTime;

    private Boolean apbExempt;

    private Boolean emergencyStaticStateLockedExempt;

    private Boolean firstCredUnlock;

    public Boolean getExtDoorTime() {
        return extDoorTime;
    }

    public void setExtDoorTime(Boolean extDoorTime) {
        this.extDoorTime = extDoorTime;
    }

    public Boolean getApbExempt() {
        return apbExempt;
    }

    public void setApbExempt(Boolean apbExempt) {
        this.apbExempt = apbExempt;
    }

    public Boolean getEmergencyStaticStateLockedExempt() {
        return emergencyStaticStateLockedExempt;
    }

    public void setEmergencyStaticStateLockedExempt(Boolean emergencyStaticStateLockedExempt) {
        this.emergencyStaticStateLockedExempt = emergencyStaticStateLockedExempt;
    }

    public Boolean getFirstCredUnlock() {
        return firstCredUnlock;
    }

    public void setFirstCredUnlock(Boolean firstCredUnlock) {
        this.firstCredUnlock = firstCredUnlock;
    }
}
