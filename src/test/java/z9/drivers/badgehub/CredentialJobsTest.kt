/*
 * Sends BadgeHub events built from JSON fragments and checks the rows they leave. Credentials
 * become Creds of the person, security groups become DoorAccessPrivs bound to the person, and a
 * photo URL becomes a CredHolderPhoto with its Image.
 */
package z9.drivers.badgehub

import java.math.BigInteger
import java.time.Instant

import kotlin.io.path.createTempFile
import kotlin.io.path.writeBytes
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.hibernate.Session
import org.junit.jupiter.api.Test
import z9.om.Account
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv

class CredentialJobsTest : DriverTest() {

    /**
     * Indexes every stored Cred by uuid; the query orders by uuid and associateBy keeps that
     * order, which the template test relies on.
     */
    private fun creds(session: Session) =
        session.createQuery("FROM Cred c ORDER BY c.uuid", Cred::class.java).list().associateBy { it.uuid }

    @Test
    fun `each credential becomes a Cred of the person`() {
        // The third credential has neither uid nor credentialuid. The last has no type and values
        // that do not parse. The first activates at an offset of -06:00, and the second activates
        // after it expires.
        apply(event(ADA, ""","credentials":[
            {"uid":"card","credentialtypename":"Prox","value":"123456789012345678901","facilitycode":"42",
             "unzonedactivationdate":"2026-03-24T00:00:00-06:00","unzonedexpirationdate":"2027-01-01T00:00:00.000Z"},
            {"credentialuid":"pin","credentialtypename":" pin code ","value":"4321",
             "unzonedactivationdate":"2026-05-01T00:00:00Z","unzonedexpirationdate":"2026-04-01T00:00:00Z"},
            {"credentialtypename":"Prox","value":"5"},
            {"uid":"bad","value":"12ab","facilitycode":"x"}]"""))
        read { session ->
            val p = person(session, "p1")!!
            val creds = creds(session)
            // The credential with neither uid nor credentialuid is not stored, and credentialuid
            // stands in for a missing uid.
            assertEquals(setOf("bad", "card", "pin"), creds.keys)
            val card = creds.getValue("card")
            // The 21-digit card number is too long for a long and survives as a BigInteger. A Prox
            // card gets the CARD_PIN template, no PIN and a null pinUnique.
            assertEquals(listOf(p.unid, 1L, true, true, BigInteger("123456789012345678901"), 42, null, null, "CARD_PIN", 1L),
                listOf(card.credHolder.unid, card.account.unid, card.enabled, card.allowedPrivTypes.door,
                    card.cardPin.credNum, card.cardPin.facilityCode, card.cardPin.pin, card.cardPin.pinUnique,
                    card.credTemplate.tag, card.credTemplate.unid))
            // The offset is applied: midnight at -06:00 is stored as six in the morning UTC.
            assertEquals(Instant.parse("2026-03-24T06:00:00Z"), card.effective.toInstant())
            assertEquals(Instant.parse("2027-01-01T00:00:00Z"), card.expires.toInstant())
            val pin = creds.getValue("pin")
            // The padded, lower-case type name still yields a PIN credential, with pinUnique true
            // and template 2.
            assertEquals(listOf("4321", null, true, 2L), listOf(pin.cardPin.pin, pin.cardPin.credNum, pin.cardPin.pinUnique, pin.credTemplate.unid))
            // An activation after expiry is not kept: effective is set one hour before expires.
            assertEquals(Instant.parse("2026-03-31T23:00:00Z"), pin.effective.toInstant())
            assertNull(creds.getValue("bad").cardPin) // neither the card number nor the facility code parsed
            assertEquals("4321", p.pin)
        }
    }

    @Test
    fun `the same uid updates its Cred, swapping the type, and a missing one is deleted`() {
        fun send(credentials: String, account: String = "1") = apply(event(ADA, ""","credentials":[$credentials]"""), account)
        send("""{"uid":"a","credentialtypename":"Prox","value":"7","facilitycode":"1"},{"uid":"b","credentialtypename":"PIN","value":"99"}""")
        val unidA = read { creds(it).getValue("a").unid }
        send("""{"uid":"a","credentialtypename":"PIN","value":"55"},{"uid":"b","credentialtypename":"Prox","value":"8"}""")
        read { session ->
            val creds = creds(session)
            val a = creds.getValue("a")
            // Same uid, same row: turned into a PIN, a clears credNum but keeps facilityCode 1
            // from when it was a card.
            assertEquals(listOf(unidA, "55", null, true, 1, "UNIQUE_PIN"),
                listOf(a.unid, a.cardPin.pin, a.cardPin.credNum, a.cardPin.pinUnique, a.cardPin.facilityCode, a.credTemplate.tag))
            val b = creds.getValue("b")
            assertEquals(listOf(BigInteger.valueOf(8), null, null, "CARD_PIN"),
                listOf(b.cardPin.credNum, b.cardPin.pin, b.cardPin.pinUnique, b.credTemplate.tag))
            assertEquals("55", person(session, "p1")!!.pin)
        }
        // Leaving a out deletes it, and since b's value x9 does not parse, b keeps credNum 8.
        send("""{"uid":"b","credentialtypename":"Prox","value":"x9"}""")
        read { session ->
            val b = creds(session).values.single()
            assertEquals(listOf("b", BigInteger.valueOf(8)), listOf(b.uuid, b.cardPin.credNum))
            assertNull(person(session, "p1")!!.pin)
        }
    }

    @Test
    fun `templates come from the account, or with no account from the global ones`() {
        // The account identifier none does not parse as a number, so no account is found and the
        // global templates apply: 3 for a credential with no type, 4 for the PIN.
        apply(event(ADA, ""","credentials":[{"uid":"a","value":"7"},{"uid":"b","credentialtypename":"PIN","value":"1"}]"""), "none")
        apply(event(""""uid":"p2","activestatus":true""", ""","credentials":[{"uid":"c","value":"7"}]"""), "2")
        // In account 2, c finds no template and gets none; the global template 3 is not used in
        // its place.
        read { session -> assertEquals(listOf(3L, 4L, null), creds(session).values.map { it.credTemplate?.unid }) }
    }

    @Test
    fun `security groups become DoorAccessPrivs bound to the person`() {
        // Creates Lab and Alarm in account 1, so that groups can be matched to existing
        // privileges; named is Lab's unid and tagged is Alarm's.
        val (named, tagged) = read { session ->
            val transaction = session.beginTransaction()
            val privs = listOf("Lab", "Alarm").map { name ->
                DoorAccessPriv().apply { this.name = name; enabled = true; account = session.get(Account::class.java, 1L) }
                    .also { session.save(it) }.unid
            }
            transaction.commit()
            privs
        }
        sql("UPDATE Priv SET tag = ?1 WHERE unid = ?2", "ALARM", tagged)
        fun groups(json: String?) = apply(event(ADA, if (json == null) "" else ""","securitygroups":$json"""))
        fun bound() = read { session -> person(session, "p1")!!.privBindings.map { (it.priv as DoorAccessPriv).name }.sorted() }

        // The second g1 is ignored, and a group lacking uid or name makes no Priv. Lab is matched
        // by name and takes g2 as its externalId.
        groups("""[{"uid":"g1","name":"Lobby"},{"uid":"g2","name":"Lab"},{"uid":"g1","name":"Again"},{"name":"NoUid"},{"uid":"g3"}]""")
        sql("INSERT INTO CredHolderPrivBinding (credHolder_unid, priv_unid) VALUES (?1, ?2)", read { person(it, "p1")!!.unid }, tagged)
        assertEquals(listOf("Alarm", "Lab", "Lobby"), bound())
        read { session ->
            val privs = session.createQuery("FROM DoorAccessPriv d ORDER BY d.unid", DoorAccessPriv::class.java).list()
            // Only Lobby is new, and it is enabled and in account 1.
            assertEquals(listOf(named to "g2", tagged to null, privs[2].unid to "g1"), privs.map { it.unid to it.externalId })
            assertEquals(listOf(true, 1L), privs[2].run { listOf(enabled, account.unid) })
        }

        // Neither an empty list nor a missing securitygroups removes any binding.
        groups("[]")
        groups(null)
        assertEquals(listOf("Alarm", "Lab", "Lobby"), bound())
        // Only g1 is sent: its Priv is renamed rather than replaced, the Lab binding is dropped,
        // and the tagged Alarm binding stays.
        groups("""[{"uid":"g1","name":"Front Door"}]""")
        assertEquals(listOf("Alarm", "Front Door"), bound())
        read { session -> assertEquals(3, count(session, "Priv")) }
    }

    @Test
    fun `a photo is downloaded into a CredHolderPhoto, kept by its hash and removed when blank`() {
        val hits = mutableListOf<String>()
        val base = servePhotos { exchange ->
            val path = exchange.requestURI.path
            hits += path
            // /a and /b.png serve PNGs of 3 by 2 and 5 by 4, /moved redirects to /a, and any other
            // path gets a 404.
            val body = when (path) { "/a" -> png(3, 2); "/b.png" -> png(5, 4); else -> null }
            if (path == "/moved") exchange.responseHeaders.add("Location", "/a")
            exchange.sendResponseHeaders(if (path == "/moved") 302 else if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.use { out -> out.write(it) } }
            exchange.close()
        }
        fun photo(url: String, hash: String = "h") = apply(event("$ADA,\"photourl\":\"$url\",\"photohash\":\"$hash\""))
        fun image() = read { session -> person(session, "p1")!!.photo?.run {
            listOf(uuid, account.unid, image.imageFormat.name, image.width, image.height, image.bytesLen, image.bytes.size, image.md5sum) } }
        // This machine is refused, as a file or a host, until it is listed
        val file = createTempFile(suffix = ".png").apply { writeBytes(png(3, 2)) }
        photo(file.toUri().toString())
        photo("$base/a")
        assertEquals(listOf<String>(), hits)
        assertNull(image())
        System.setProperty(PHOTO_HOSTS, "example.com, 127.0.0.1")
        // The redirect is not followed: only /moved is requested and no photo is stored.
        photo("$base/moved")
        assertEquals(listOf("/moved"), hits)
        assertNull(image())
        hits.clear()

        photo("$base/a")
        val first = image()!!
        assertEquals(listOf("p1", 1L, "PNG", 3, 2), first.take(5))
        // bytesLen matches the byte count, and md5sum has 32 characters, the length of a hex MD5
        // digest.
        assertEquals(first[5], first[6])
        assertEquals(32, (first[7] as String).length)

        // A hash equal to the stored md5sum skips the download, so /b.png is never requested.
        photo("$base/b.png", hash = first[7] as String)
        assertEquals(listOf("/a"), hits)
        photo("$base/missing")
        photo("file:/nonexistent/photo.png")
        // A 404 and an unreadable file leave the stored photo as it was.
        assertEquals(first, image())

        photo("$base/b.png")
        assertEquals(listOf("PNG", 5, 4), image()!!.subList(2, 5))
        photo(" ")
        // A blank URL deletes the photo, and its Image goes with it by cascade.
        assertNull(image())
        read { session -> assertEquals(listOf(0, 0), listOf(count(session, "CredHolderPhoto"), count(session, "Image"))) }
    }
}
