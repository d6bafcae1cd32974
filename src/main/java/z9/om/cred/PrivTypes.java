package z9.om.cred;

import javax.persistence.Embeddable;

/** The kinds of privilege that a holder or a credential may be granted. */
@Embeddable
public class PrivTypes {

    private Boolean door;

    public Boolean getDoor() {
        return door;
    }

    public void setDoor(Boolean door) {
        this.door = door;
    }
}
