package z9.drivers.badgehub

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import org.hibernate.Session
import org.junit.jupiter.api.AfterEach
import z9.drivers.badgehub.om.BadgeHubUser
import z9.om.credholder.CredHolder

/** Each test gets an in-memory H2 database made from the project's settings and seeds. */
abstract class DriverTest {

    private val factory = buildSessionFactory(
        mapOf("hibernate.connection.url" to "jdbc:h2:mem:test${databases.incrementAndGet()};DB_CLOSE_DELAY=-1"))

    private var photoServer: HttpServer? = null

    @AfterEach
    fun close() {
        factory.close()
        photoServer?.stop(0)
        System.clearProperty(PHOTO_HOSTS)
    }

    /** Applies an event as the start does, for account 1 unless another identifier is given. */
    fun apply(json: String, account: String = "1") =
        applyEvent(factory, account, eventMapper.readValue(json, BadgeHubUser::class.java))

    /** A CloudEvent of the entity whose JSON fields are given, with [rest] after the entity. */
    fun event(entity: String, rest: String = "", events: String = "\"EntityUpdated\"") =
        """{"id":"e1","type":"entity","data":{"events":[$events],"entity":{$entity}$rest}}"""

    fun <T> read(block: (Session) -> T): T = factory.openSession().use(block)

    fun sql(statement: String, vararg params: Any?) = read { session ->
        val transaction = session.beginTransaction()
        val query = session.createNativeQuery(statement)
        params.forEachIndexed { i, param -> query.setParameter(i + 1, param) }
        query.executeUpdate()
        transaction.commit()
    }

    fun count(session: Session, table: String) =
        (session.createNativeQuery("SELECT COUNT(*) FROM $table").uniqueResult() as Number).toInt()

    fun person(session: Session, uid: String): CredHolder? =
        session.createQuery("FROM CredHolder ch WHERE ch.uuid = :uid", CredHolder::class.java)
            .setParameter("uid", uid).uniqueResult()

    fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** Serves [handler] on this machine until the test ends; returns its base URL. */
    fun servePhotos(handler: HttpHandler): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/", handler); start() }
        photoServer = server
        return "http://127.0.0.1:${server.address.port}"
    }

    companion object {
        const val PHOTO_HOSTS = "z9.badgehub.photoHosts"
        const val ADA = """"uid":"p1","activestatus":true,"firstname":"Ada","lastname":"Lovelace""""
        private val databases = AtomicInteger()
    }
}
