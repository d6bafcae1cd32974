/*
 * Each row grants one Priv to one CredHolder. As the owning side of CredHolder.privBindings,
 * saving this row is what binds the two, and deleting the holder deletes these rows by cascade.
 */
package z9.om.credholder;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import z9.om.cred.priv.Priv;

/** Grants a Priv to a CredHolder. */
@Entity
public class CredHolderPrivBinding {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long unid;

    @ManyToOne
    private Priv priv;

    @ManyToOne
    private CredHolder credHolder;

    public Priv getPriv() {
        return priv;
    }

    public void setPriv(Priv priv) {
        this.priv = priv;
    }

    public CredHolder getCredHolder() {
        return credHolder;
    }

    public void setCredHolder(CredHolder credHolder) {
        this.credHolder = credHolder;
    }
}
