package z9.om;

import javax.persistence.Entity;
import javax.persistence.Id;

/** A customer account; every record that the drivers store belongs to one. */
@Entity
public class Account {

    @Id
    private Long unid;

    public Long getUnid() {
        return unid;
    }
}
