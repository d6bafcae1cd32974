/*
 * The door kind of Priv, stored in Priv's single table, where name, externalId and enabled are
 * nullable columns. The BadgeHub test expects a security group to be matched to one by externalId
 * or by name, with the group's uid written into externalId.
 */
package z9.om.cred.priv;

import javax.persistence.Entity;

/** A privilege to open doors, which BadgeHub knows as a security group (its externalId). */
@Entity
public class DoorAccessPriv extends Priv {

    private String name;

    private String externalId;

    private Boolean enabled;

    @Override
    public PrivType getPrivType() {
        return PrivType.DOOR;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
