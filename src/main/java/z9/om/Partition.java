package z9.om;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/** A named division of an account's records, such as a campus. */
@Entity
@Table(name = "Partitions") // PARTITION is a keyword in SQL
public class Partition {

    @Id
    private Long unid;

    private String name;

    @ManyToOne
    private Account account;

    public Long getUnid() {
        return unid;
    }

    public String getName() {
        return name;
    }
}
