package z9.db;

import org.hibernate.Session;
import z9.om.cred.CredTemplate;

/** Database look-ups shared by the drivers. */
public final class DbFacade {

    private DbFacade() {
    }

    /** The account's CredTemplate with this tag, or null when there is none. */
    public static CredTemplate findCredTemplateByTagAndAccount(Session session, String tag, Long accountUnid) {
        return session.createQuery(
                "FROM CredTemplate ct WHERE ct.tag = :tag AND ct.account.unid = :accountUnid", CredTemplate.class)
            .setParameter("tag", tag)
            .setParameter("accountUnid", accountUnid)
            .setMaxResults(1)
            .uniqueResult();
    }

    /** The global CredTemplate (one with no account) with this tag, or null when there is none. */
    public static CredTemplate findCredTemplateByTag(Session session, String tag) {
        return session.createQuery(
                "FROM CredTemplate ct WHERE ct.tag = :tag AND ct.account IS NULL", CredTemplate.class)
            .setParameter("tag", tag)
            .setMaxResults(1)
            .uniqueResult();
    }
}
