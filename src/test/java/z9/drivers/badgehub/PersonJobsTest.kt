/*
 * Checks how person entity events become CredHolder rows. Each test sends JSON through apply into
 * a fresh in-memory database, then reads the rows back in a new session and compares fields,
 * contact lists, table counts and links. Events go to account 1 unless another identifier is
 * passed, which lets tests check that accounts stay apart. Some tests change rows directly with
 * sql between events to show what a later event overwrites and what it keeps.
 */
package z9.drivers.badgehub

import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

class PersonJobsTest : DriverTest() {

    @Test
    fun `a new uid becomes a CredHolder with its contacts`() {
        // The event also carries an unknown field, an email with a blank address and a Home
        // address with only a type. The assertions show that the blank email and the bare address
        // are not stored. Type names map as Personal to HOME, Pager to OTHER and mobile to MOBILE,
        // and a missing type gives OTHER.
        apply(event(""""uid":"p1","activestatus":true,"prefix":"Dr.","firstname":"Ada","middlename":"M",
            "lastname":"Lovelace","idnumber":"E-1","department":"Eng","birthdate":"1985-12-10","unknown":1,
            "emaillist":[{"typename":"Personal","email":"a@x"},{"typename":"Pager","email":"b@x"},{"email":" "}],
            "phonelist":[{"typename":"mobile","countrycode":"+1","phone":"555","extension":"12"},{"phone":"777"}],
            "addresslist":[{"typename":"Work","line1":"1 Main","line2":"A","line3":"B","city":"Rome",
                "state":"IL","zipcode":"61","country":"US"},{"typename":"Home"}]"""))
        read { session ->
            val p = person(session, "p1")!!
            // The department is stored in comments, language comes out as "en" and door privileges
            // are allowed.
            assertEquals(listOf(1L, "Dr.", "Ada", "M", "Lovelace", "E-1", "Eng", "1985-12-10", true, "en", true),
                listOf(p.account.unid, p.title, p.first, p.middle, p.last, p.idNum, p.comments,
                    p.birthDate.toString(), p.enabled, p.language, p.allowedPrivTypes.door))
            assertNotNull(p.effective)
            assertEquals(listOf("HOME a@x", "OTHER b@x"), p.emails.map { "${it.type} ${it.email}" })
            assertEquals(listOf("MOBILE +1 555 ext. 12", "OTHER 777"), p.phones.map { "${it.type} ${it.phone}" })
            val addr = p.streetAddrs.single()
            // line2 and line3 are joined with a comma and a space.
            assertEquals(listOf("WORK", "1 Main", "A, B", "Rome", "IL", "61", "US"), addr.streetAddr.run {
                listOf(addr.type.name, line1, line2, city, state, zip, country) })
        }
    }

    @Test
    fun `missing names, a bad birthdate and a missing data field`() {
        // With no names the first and last names are stored as "-", and an unparsable birthdate is
        // stored as null.
        apply(event(""""uid":"p1","activestatus":true,"birthdate":"not-a-date""""))
        // An event with no data field adds no row, so the count stays at one.
        apply("""{"id":"e2","type":"entity"}""")
        read { session ->
            val p = person(session, "p1")!!
            assertEquals(listOf("-", "-"), listOf(p.first, p.last))
            assertNull(p.birthDate)
            assertEquals(1, count(session, "CredHolder"))
        }
    }

    @Test
    fun `the same uid updates the same row and replaces its lists`() {
        val contacts = """"emaillist":[{"email":"a@x"}],"phonelist":[{"typename":"Mobile","phone":"1"}],
            "addresslist":[{"city":"Rome"}]"""
        apply(event("$ADA,$contacts"))
        val unid = read { person(it, "p1")!!.unid }
        // twoFactorRequired is set outside the events. It still reads true after the next event,
        // but reads false after the event that follows that one.
        sql("UPDATE CredHolder SET twoFactorRequired = ?1", true)
        apply(event(""""uid":"p1","activestatus":true,"firstname":"Ann",$contacts"""))
        read { assertEquals(true, person(it, "p1")!!.appAccessModifiers.twoFactorRequired) }

        apply(event(""""uid":"p1","activestatus":true,"emaillist":[{"email":"c@x"}],
            "phonelist":[{"typename":"Work","phone":"2"}]"""))
        read { session ->
            val p = person(session, "p1")!!
            // Omitted names keep their earlier values, so Ann and Lovelace survive. Each list is
            // replaced whole, and a missing addresslist leaves no addresses.
            assertEquals(listOf(unid, "Ann", "Lovelace"), listOf(p.unid, p.first, p.last))
            assertEquals(listOf("c@x"), p.emails.map { it.email })
            assertEquals(listOf("2"), p.phones.map { it.phone })
            assertEquals(0, p.streetAddrs.size)
            assertEquals(false, p.appAccessModifiers.twoFactorRequired)
        }
    }

    @Test
    fun `a uid of another account is neither updated nor deleted`() {
        apply(event(ADA))
        // Events under account 2 neither rename nor delete account 1's row with the same uid.
        apply(event(""""uid":"p1","activestatus":true,"firstname":"Eve""""), account = "2")
        apply(event(ADA, events = "\"EntityDeleted\""), account = "2")
        read { session ->
            val p = person(session, "p1")!!
            assertEquals(listOf(1L, "Ada"), listOf(p.account.unid, p.first))
        }
    }

    @Test
    fun `a deleted person takes all that hangs on it`() {
        val photo = servePhotos { exchange -> png(2, 2).let { exchange.sendResponseHeaders(200, it.size.toLong()); exchange.responseBody.use { out -> out.write(it) } } }
        System.setProperty(PHOTO_HOSTS, "127.0.0.1")
        val extra = ""","credentials":[{"uid":"c1","value":"7"},{"uid":"c2","credentialtypename":"PIN","value":"1"}],
            "securitygroups":[{"uid":"g1","name":"Lobby"}]"""
        val contacts = """"photourl":"$photo/p.png","emaillist":[{"email":"a@x"}],"phonelist":[{"phone":"1"}],
            "addresslist":[{"city":"Rome"}]"""
        apply(event("$ADA,$contacts", extra))
        apply(event(""""uid":"p2","activestatus":true""", extra))
        // Both people name group g1, so they share one Priv row.
        read { assertEquals(listOf(1, 1, 2, 1), listOf("CredHolderPhoto", "Image", "CredHolder", "Priv").map { t -> count(it, t) }) }

        // EntityDeleted removes the person even when EntityUpdated is also listed, and
        // activestatus false removes p2. An inactive unknown uid adds nothing.
        apply(event("$ADA,$contacts", events = "\"EntityUpdated\",\"EntityDeleted\""))
        apply(event(""""uid":"p2","activestatus":false"""))
        apply(event(""""uid":"nobody","activestatus":false"""))
        read { session ->
            for (table in listOf("CredHolder", "CredHolder_emails", "CredHolder_phones", "CredHolder_streetAddrs",
                    "Cred", "CredHolderPrivBinding", "CredHolderPhoto", "Image")) {
                assertEquals(0, count(session, table), table)
            }
            // The shared Priv row stays after every binding to it is gone.
            assertEquals(1, count(session, "Priv"))
        }
    }

    @Test
    fun `Campus_Mapping places the person in the one partition of that name`() {
        // The name is padded with spaces to show that it is trimmed before lookup.
        fun campus(name: String, account: String = "1") = apply(
            event("$ADA,\"detailschild\":{\"Campus_Mapping\":\" $name \"}"), account)
        fun partition() = read { person(it, "p1")!!.partition?.name }

        campus("North")
        assertEquals("North", partition())
        campus("South")
        assertEquals("South", partition())
        campus("West")
        assertNull(partition())

        // A second North in account 1 makes the name ambiguous, so no partition is set.
        sql("INSERT INTO Partitions (unid, name, account_unid) VALUES (?1, ?2, ?3)", 3, "North", 1)
        campus("North")
        assertNull(partition())

        sql("INSERT INTO Partitions (unid, name) VALUES (?1, ?2)", 4, "South")
        // Under account "none" the row with no account, unid 4, is the one chosen.
        campus("South", account = "none")
        assertEquals(4L, read { person(it, "p1")!!.partition?.unid })
    }

    @Test
    fun `access options set, clear or keep the door access flags`() {
        fun options(vararg pairs: Pair<String, String>) = apply(event(
            "$ADA,\"detailschild\":{${pairs.joinToString(",") { (k, v) -> "\"$k\":\"$v\"" }}}"))
        fun flags() = read { session ->
            person(session, "p1")!!.doorAccessModifiers.run {
                listOf(extDoorTime, apbExempt, emergencyStaticStateLockedExempt, firstCredUnlock) }
        }
        val keys = ACCESS_OPTION_DETAIL_KEYS.keys.toList()

        // Values are trimmed and compared without regard to case.
        options(keys[0] to "TRUE", keys[1] to " true ", keys[2] to "True", keys[3] to "false")
        assertEquals(listOf(true, true, true, false), flags())
        // A blank value clears a flag, an unrecognised value such as "yes" keeps the previous
        // value, and with no options at all every flag is cleared.
        options(keys[0] to "yes", keys[1] to " ", keys[2] to "FALSE", keys[3] to " TRUE")
        assertEquals(listOf(true, false, false, true), flags())
        options()
        assertEquals(listOf(false, false, false, false), flags())
    }
}
