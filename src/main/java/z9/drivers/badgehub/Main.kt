package z9.drivers.badgehub

import java.io.File

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import org.hibernate.SessionFactory
import org.hibernate.cfg.Configuration
import z9.drivers.badgehub.om.BadgeHubUser
import z9.om.Account

/**
 * The start: applies BadgeHub CloudEvent JSON files, in order, to the database that
 * hibernate.cfg.xml names, as the webhook endpoint applies the events it receives.
 */
fun main(args: Array<String>) {
    require(args.size >= 2) { "usage: ACCOUNT_UNID EVENT.json [EVENT.json ...]" }
    buildSessionFactory().use { factory ->
        for (file in args.drop(1)) {
            applyEvent(factory, args[0], eventMapper.readValue(File(file), BadgeHubUser::class.java))
        }
    }
}

/** Reads BadgeHub CloudEvent JSON; fields that the event classes lack are ignored. */
internal val eventMapper: ObjectMapper =
    jacksonObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)

/** A session factory from hibernate.cfg.xml, with [settings] in place of its own. */
internal fun buildSessionFactory(settings: Map<String, String> = emptyMap()): SessionFactory =
    Configuration().configure().apply { settings.forEach { (key, value) -> setProperty(key, value) } }
        .buildSessionFactory()

/** Applies one event in a transaction of its own, for the account whose unid is [accountIdentifier]. */
internal fun applyEvent(factory: SessionFactory, accountIdentifier: String, user: BadgeHubUser) {
    factory.openSession().use { session ->
        val transaction = session.beginTransaction()
        val account = accountIdentifier.toLongOrNull()?.let { session.get(Account::class.java, it) }
        Domain2BadgeHub("[account $accountIdentifier] ", System.getProperty("z9.defaultLanguage", "en"))
            .processBadgeHubUser(session, account, user, accountIdentifier)
        transaction.commit()
    }
}
