package z9.drivers.badgehub

import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.Date

import javax.imageio.ImageIO

import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.badgehub.om.BadgeHubAddress
import z9.drivers.badgehub.om.BadgeHubCredential
import z9.drivers.badgehub.om.BadgeHubEmail
import z9.drivers.badgehub.om.BadgeHubEntity
import z9.drivers.badgehub.om.BadgeHubPhone
import z9.drivers.badgehub.om.BadgeHubSecurityGroup
import z9.drivers.badgehub.om.BadgeHubUser
import z9.obfuscation.Obfuscate
import z9.om.Account
import z9.om.Image
import z9.om.ImageFormat
import z9.om.Partition
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.PrivTypes
import z9.om.cred.priv.DoorAccessModifiers
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.PrivType
import z9.om.credholder.CredHolder
import z9.om.credholder.CredHolderEmail
import z9.om.credholder.CredHolderEmailType
import z9.om.credholder.CredHolderPhone
import z9.om.credholder.CredHolderPhoneType
import z9.om.credholder.CredHolderPhoto
import z9.om.credholder.CredHolderPrivBinding
import z9.om.credholder.CredHolderStreetAddr
import z9.om.credholder.CredHolderStreetAddrType
import z9.om.loc.StreetAddr
import z9.util.Logging

/**
 * Transformer for processing BadgeHub Entity data into z9 CredHolder domain objects.
 * Handles conversion of BadgeHub entity (CloudEvents format) to z9 CredHolder/Cred/CardPin models.
 */
@Obfuscate
class Domain2BadgeHub(val logPrefix: String, val defaultLanguage: String) {

    /**
     * Process BadgeHub CloudEvent webhook data.
     * An entity is deleted when its events contain "EntityDeleted" or it is not active;
     * otherwise it is created or updated.
     * The fields from the Entity are stored directly on the CredHolder class.
     */
    fun processBadgeHubUser(session: Session, account: Account?, badgeHubUser: BadgeHubUser, accountIdentifier: String) {
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}processBadgeHubUser: eventId=${badgeHubUser.id}, type=${badgeHubUser.type}, accountIdentifier=$accountIdentifier")
        }

        val eventData = badgeHubUser.data
        if (eventData == null) {
            logger.warn("${logPrefix}processBadgeHubUser: CloudEvent has no data field, skipping")
            return
        }

        val entity = eventData.entity
        val events = eventData.events
        
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}processBadgeHubUser: entity.uid=${entity.uid}, entity.idnumber=${entity.idnumber}, events=$events")
        }

        // Check if this is a delete event
        val isDelete = events.contains("EntityDeleted") || !entity.activestatus
        
        if (isDelete) {
            handleCredHolderDeletionFromEntity(session, account, entity)
            logger.info("${logPrefix}processBadgeHubUser: Successfully processed entity as delete, uid=${entity.uid}")
            return
        }

        // Process as upsert
        val credHolder = findOrCreateCredHolderFromEntity(session, account, entity, eventData.credentials, eventData.securitygroups)
        if (credHolder == null) {
            // Cross-account uuid collision -- skipped with warning already logged.
            logger.info("${logPrefix}processBadgeHubUser: skipped entity uid=${entity.uid} (cross-account uuid collision -- see warning above)")
            return
        }
        logger.info("${logPrefix}processBadgeHubUser: Successfully processed entity as upsert, uid=${entity.uid}")
    }

    /**
     * Find existing CredHolder by BadgeHub entity UID or create if doesn't exist.
     * Populates CredHolder fields directly from BadgeHub entity.
     * Also processes credentials and links them to the CredHolder.
     * Also processes security groups as DoorAccessPriv entities and links them via CredHolderPrivBinding.
     */
    private fun findOrCreateCredHolderFromEntity(session: Session, account: Account?, entity: BadgeHubEntity, credentials: List<BadgeHubCredential>?, securitygroups: List<BadgeHubSecurityGroup>?): CredHolder? {
        // Use entity uid as the unique identifier
        val uniqueIdentifier = entity.uid
        
        // Query for existing CredHolder by uuid
        val existingCredHolders = session.createQuery(
            "FROM CredHolder ch WHERE ch.uuid = :uniqueIdentifier"
        ).setParameter("uniqueIdentifier", uniqueIdentifier).list() as List<CredHolder>

        val credHolder = if (existingCredHolders.isNotEmpty()) {
            // Update existing CredHolder
            val existing = existingCredHolders[0]

            // CredHolder.uuid is globally unique. If another account already owns
            // a CredHolder with this BadgeHub uid, skip the entity
            val existingAccountUnid = existing.account?.unid
            val targetAccountUnid = account?.unid
            if (existingAccountUnid != null && targetAccountUnid != null && existingAccountUnid != targetAccountUnid) {
                logger.warn("${logPrefix}findOrCreateCredHolderFromEntity: skipping entity.uid=$uniqueIdentifier -- ${Logging.toRefString(existing)} already exists under account unid=$existingAccountUnid but this webhook targets account unid=$targetAccountUnid; refusing to create a duplicate (CredHolder.uuid is globally unique)")
                return null
            }

            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}findOrCreateCredHolderFromEntity: Found existing ${Logging.toRefString(existing)}")
            }
            updateCredHolderFromEntity(existing, entity)
            applyCampusPartition(session, account, existing, entity)
            applyAccessOptions(existing, entity)
            // Ensure account is set from the specific BadgeHub instance
            if (account != null) {
                existing.account = account
            }
            // Ensure DOOR privilege is enabled
            if (existing.allowedPrivTypes == null) {
                existing.allowedPrivTypes = PrivTypes()
            }
            existing.allowedPrivTypes!!.door = true
            session.saveOrUpdate(existing)
            existing
        } else {
            // Create new CredHolder
            val newCredHolder = CredHolder()
            newCredHolder.uuid = uniqueIdentifier
            newCredHolder.account = account
            // Set effective date and default language
            newCredHolder.effective = Date()
            newCredHolder.language = defaultLanguage
            // Enable DOOR privilege
            if (newCredHolder.allowedPrivTypes == null) {
                newCredHolder.allowedPrivTypes = PrivTypes()
            }
            newCredHolder.allowedPrivTypes!!.door = true
            updateCredHolderFromEntity(newCredHolder, entity)
            applyCampusPartition(session, account, newCredHolder, entity)
            applyAccessOptions(newCredHolder, entity)
            session.save(newCredHolder)
            // Flush to ensure CredHolder is persisted before processing credentials
            session.flush()
            logger.info("${logPrefix}findOrCreateCredHolderFromEntity: Created new ${Logging.toRefString(newCredHolder)}")
            newCredHolder
        }

        // Process credentials if present
        if (credentials != null) {
            processCredentials(session, credHolder, credentials)
        }

        // Process security groups as DoorAccessPriv entities and bind them to the CredHolder.
        // The incoming security groups are treated as the complete set for the CredHolder:
        // any previously bound untagged DOOR priv that is absent from it is un-bound.
        // If securitygroups is null or empty, existing priv bindings are left untouched.
        if (!securitygroups.isNullOrEmpty()) {
            val doorAccessPrivs = processSecurityGroups(session, account, securitygroups)
            // Set containing all incoming doorAccessPriv
            val currentSecurityGroupUnids = doorAccessPrivs.map { it.unid }.toSet()

            // For each current priv binding, delete it if the priv is a DOOR priv with no tag
            // AND is not in the current, incoming list
            val bindingsToRemove = credHolder.privBindings.filter { binding ->
                val priv = binding.priv
                priv != null && priv.privType == PrivType.DOOR && priv.tag.isNullOrBlank() && !currentSecurityGroupUnids.contains(priv.unid)                               
            }
            for (bindingToRemove in bindingsToRemove) {
                credHolder.privBindings.remove(bindingToRemove)
                session.delete(bindingToRemove)
                val privName = (bindingToRemove.priv as? DoorAccessPriv)?.name ?: "unknown"
                logger.info("${logPrefix}findOrCreateCredHolderFromEntity: Removed CredHolderPrivBinding for DoorAccessPriv unid=${bindingToRemove.priv?.unid} name='$privName' from ${Logging.toRefString(credHolder)} (not in current snapshot)")
            }
            // Create CredHolderPrivBinding for each DoorAccessPriv if it doesn't exist yet
            for (doorAccessPriv in doorAccessPrivs) {
                val existingBinding = credHolder.privBindings.firstOrNull { binding ->
                    binding.priv?.unid == doorAccessPriv.unid
                }
                if (existingBinding == null) {
                    val binding = CredHolderPrivBinding()
                    binding.priv = doorAccessPriv
                    binding.credHolder = credHolder
                    session.save(binding)
                    credHolder.privBindings.add(binding)
                    logger.info("${logPrefix}findOrCreateCredHolderFromEntity: Created CredHolderPrivBinding for ${Logging.toRefString(doorAccessPriv)} for ${Logging.toRefString(credHolder)}")
                }
            }
            session.flush()
        }

        // Process photo from photourl
        processPhoto(session, account, credHolder, entity.photourl, entity.photohash)

        return credHolder
    }

    /**
     * Reconcile the CredHolder's Partition membership from the BadgeHub entity's
     * Campus_Mapping detail. If no partition or more than one partition matches, a warning
     * is logged and the CredHolder is placed in no partition.
     */
    private fun applyCampusPartition(session: Session, account: Account?, credHolder: CredHolder, entity: BadgeHubEntity) {
        val campus = campusFromEntity(entity)
        val candidates: List<Partition> = when {
            campus == null -> emptyList()
            account == null ->
                session.createQuery("FROM Partition p WHERE p.account IS NULL AND p.name = :name")
                    .setParameter("name", campus)
                    .list() as List<Partition>
            else ->
                session.createQuery("FROM Partition p WHERE p.account = :account AND p.name = :name")
                    .setParameter("account", account)
                    .setParameter("name", campus)
                    .list() as List<Partition>
        }
        val partition = selectCampusPartition(campus, candidates)
        if (campus != null && partition == null) {
            val exact = candidates.filter { it.name == campus }
            if (exact.size > 1) {
                logger.warn("${logPrefix}applyCampusPartition: campus '$campus' for entity.uid=${entity.uid} matches ${exact.size} partitions (unids=${exact.map { it.unid }}); placing ${Logging.toRefString(credHolder)} in no partition")
            } else {
                logger.warn("${logPrefix}applyCampusPartition: campus '$campus' for entity.uid=${entity.uid} matches no partition; placing ${Logging.toRefString(credHolder)} in no partition")
            }
        }
        if (credHolder.partition?.unid != partition?.unid) {
            logger.info("${logPrefix}applyCampusPartition: campus '${campus ?: ""}' -> partition ${partition?.let { "unid=${it.unid} name='${it.name}'" } ?: "none"} (was ${credHolder.partition?.let { "unid=${it.unid} name='${it.name}'" } ?: "none"}) for ${Logging.toRefString(credHolder)}")
        }
        credHolder.partition = partition
    }

    /**
     * Set the CredHolder's DoorAccessModifiers flags from the BadgeHub entity's
     * detailschild. A missing or blank value clears the flag.
     */
    internal fun applyAccessOptions(credHolder: CredHolder, entity: BadgeHubEntity) {
        val detailschild = entity.detailschild ?: emptyMap()
        for ((key, setter) in ACCESS_OPTION_DETAIL_KEYS) {
            val raw = detailschild[key]
            val value = if (raw.isNullOrBlank()) false else parseAccessOption(raw)
            if (value == null) {
                // Unrecognized value: don't implicitly disarm, don't throw - just warn and leave the flag as is.
                logger.warn("${logPrefix}applyAccessOptions: ignoring $key='$raw' for entity.uid=${entity.uid} (expected TRUE or FALSE); leaving ${Logging.toRefString(credHolder)} unchanged for this option")
                continue
            }
            val modifiers = credHolder.doorAccessModifiers ?: DoorAccessModifiers().also {
                credHolder.doorAccessModifiers = it
            }
            setter(modifiers, value)
        }
    }

    /**
     * Strict parse of a BadgeHub detailschild boolean string: only "TRUE"/"FALSE"
     * (case-insensitive, surrounding whitespace tolerated). Returns null for
     * anything else so the caller logs and changes nothing.
     */
    internal fun parseAccessOption(raw: String): Boolean? =
        when (raw.trim().lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }

    /**
     * Extract the campus string from the entity's detailschild Campus_Mapping field,
     * or null if absent/blank. null or blank means no partition, none.
     */
    internal fun campusFromEntity(entity: BadgeHubEntity): String? {
        return entity.detailschild?.get(CAMPUS_DETAIL_KEY)?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * From the partitions matching the campus name, select the unique one.
     *
     * Cases:
     *   - campus is null => null (no assignment)
     *   - 0 matches      => null (caller logs)
     *   - 1 match        => that partition
     *   - 2+ matches     => null (caller logs)
     */
    internal fun selectCampusPartition(campus: String?, candidates: List<Partition>): Partition? {
        if (campus == null) return null
        return candidates.filter { it.name == campus }.singleOrNull()
    }

    /**
     * Updates CredHolder fields from BadgeHub Entity.
     * Maps BadgeHub entity fields to CredHolder entity model.
     */
    internal fun updateCredHolderFromEntity(credHolder: CredHolder, entity: BadgeHubEntity) {
        // Map name fields
        if (!entity.firstname.isNullOrBlank()) {
            credHolder.first = entity.firstname
        }
        if (!entity.middlename.isNullOrBlank()) {
            credHolder.middle = entity.middlename
        }
        if (!entity.lastname.isNullOrBlank()) {
            credHolder.last = entity.lastname
        }

        // When the holder still lacks a first or last name, substitute "-".
        if (credHolder.first.isNullOrBlank()) {
            credHolder.first = MISSING_NAME_PLACEHOLDER
            logger.warn("${logPrefix}updateCredHolderFromEntity: BadgeHub entity.uid=${entity.uid} idnumber=${entity.idnumber} has no first name; substituting '-'")
        }
        if (credHolder.last.isNullOrBlank()) {
            credHolder.last = MISSING_NAME_PLACEHOLDER
            logger.warn("${logPrefix}updateCredHolderFromEntity: BadgeHub entity.uid=${entity.uid} idnumber=${entity.idnumber} has no last name; substituting '-'")
        }

        // Map title/prefix
        if (!entity.prefix.isNullOrBlank()) {
            credHolder.title = entity.prefix
        }

        credHolder.autoSetName = true

        // Map ID number
        if (!entity.idnumber.isNullOrBlank()) {
            credHolder.idNum = entity.idnumber
        }

        // Map department to comments field
        if (!entity.department.isNullOrBlank()) {
            credHolder.comments = entity.department
        }

        // Parse birthdate if present
        if (!entity.birthdate.isNullOrBlank()) {
            try {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd")
                val parsedDate = dateFormat.parse(entity.birthdate)
                credHolder.birthDate = java.sql.Date(parsedDate.time)
            } catch (e: Exception) {
                logger.warn("${logPrefix}updateCredHolderFromEntity: Failed to parse birthdate: ${entity.birthdate} for ${Logging.toRefString(credHolder)}", e)
            }
        }

        // Enabled follows the entity's active status
        credHolder.enabled = entity.activestatus

        // Create emails from entity.emaillist - always replace with BadgeHub list
        // If list is null, use an empty list
        val newEmails = entity.emaillist?.mapNotNull { badgeHubEmail -> mapBadgeHubEmailToCredHolderEmail(badgeHubEmail) } ?: emptyList()
        logger.info("${logPrefix}updateCredHolderFromEntity: BadgeHub emaillist size=${entity.emaillist?.size ?: 0}, mapped to ${newEmails.size} CredHolderEmail(s) for ${Logging.toRefString(credHolder)}")
        if (credHolder.emails == null) {
            credHolder.emails = newEmails.toMutableList()
        } else {
            // Clear and replace with BadgeHub list
            credHolder.emails!!.clear()
            credHolder.emails!!.addAll(newEmails)
        }

        // Create phones from entity.phonelist - always replace with BadgeHub list
        // If list is null, use an empty list
        val newPhones = entity.phonelist?.mapNotNull { badgeHubPhone -> mapBadgeHubPhoneToCredHolderPhone(badgeHubPhone) } ?: emptyList()
        val mobilePhoneCount = newPhones.count { it.type == CredHolderPhoneType.MOBILE }
        logger.info("${logPrefix}updateCredHolderFromEntity: BadgeHub phonelist size=${entity.phonelist?.size ?: 0}, mapped to ${newPhones.size} CredHolderPhone(s) ($mobilePhoneCount MOBILE) for ${Logging.toRefString(credHolder)}")
        // Set up bidirectional relationship
        newPhones.forEach { it.credHolder = credHolder }
        if (credHolder.phones == null) {
            credHolder.phones = newPhones.toMutableList()
        } else {
            // Clear and replace with BadgeHub list
            credHolder.phones!!.clear()
            credHolder.phones!!.addAll(newPhones)
        }

        // Clear twoFactorRequired if there is no email or mobile phone
        val appAccessModifiers = credHolder.appAccessModifiers
        val hasTwoFactorRequired = appAccessModifiers?.twoFactorRequired == true
        val hasEmail = newEmails.isNotEmpty()
        val hasMobilePhone = mobilePhoneCount > 0
        if (hasTwoFactorRequired && (!hasEmail || !hasMobilePhone)) {
            logger.info("${logPrefix}updateCredHolderFromEntity: Clearing twoFactorRequired because hasEmail=$hasEmail, hasMobilePhone=$hasMobilePhone for ${Logging.toRefString(credHolder)}")
            appAccessModifiers.twoFactorRequired = false
        }

        // Create addresses from entity.addresslist - always replace with BadgeHub list
        // If list is null, use an empty list
        // CredHolder can have multiple addresses; create one for each BadgeHub address
        val newAddrs = entity.addresslist?.mapNotNull { badgeHubAddress -> mapBadgeHubAddressToCredHolderStreetAddr(badgeHubAddress) } ?: emptyList()
        if (credHolder.streetAddrs == null) {
            credHolder.streetAddrs = newAddrs.toMutableList()
        } else {
            // Clear and replace with BadgeHub list
            credHolder.streetAddrs!!.clear()
            credHolder.streetAddrs!!.addAll(newAddrs)
        }
    }

    /**
     * Maps BadgeHubEmail to CredHolderEmail entity.
     * Maps email typename to CredHolderEmailType.
     *
     * @param badgeHubEmail BadgeHub email data
     * @return CredHolderEmail entity or null if invalid
     */
    private fun mapBadgeHubEmailToCredHolderEmail(badgeHubEmail: BadgeHubEmail): CredHolderEmail? {
        val email = badgeHubEmail.email
        if (email.isNullOrBlank()) {
            return null
        }

        // Map typename to CredHolderEmailType
        val emailType = when (badgeHubEmail.typename?.uppercase()) {
            "HOME" -> CredHolderEmailType.HOME
            "WORK" -> CredHolderEmailType.WORK
            "PERSONAL" -> CredHolderEmailType.HOME // Map PERSONAL to HOME
            else -> CredHolderEmailType.OTHER
        }

        return CredHolderEmail(emailType, email)
    }

    /**
     * Maps BadgeHubPhone to CredHolderPhone entity.
     * Maps phone typename to CredHolderPhoneType.
     *
     * @param badgeHubPhone BadgeHub phone data
     * @return CredHolderPhone entity or null if invalid
     */
    private fun mapBadgeHubPhoneToCredHolderPhone(badgeHubPhone: BadgeHubPhone): CredHolderPhone? {
        val phone = badgeHubPhone.phone
        if (phone.isNullOrBlank()) {
            return null
        }

        // Build full phone string: countrycode + phone + extension
        val phoneBuilder = StringBuilder()
        if (!badgeHubPhone.countrycode.isNullOrBlank()) {
            phoneBuilder.append(badgeHubPhone.countrycode)
            phoneBuilder.append(" ")
        }
        phoneBuilder.append(phone)
        if (!badgeHubPhone.extension.isNullOrBlank()) {
            phoneBuilder.append(" ext. ")
            phoneBuilder.append(badgeHubPhone.extension)
        }
        val fullPhone = phoneBuilder.toString()

        // Map typename to CredHolderPhoneType
        val phoneType = when (badgeHubPhone.typename?.uppercase()) {
            "MOBILE" -> CredHolderPhoneType.MOBILE
            "HOME" -> CredHolderPhoneType.HOME
            "WORK" -> CredHolderPhoneType.WORK
            "PERSONAL" -> CredHolderPhoneType.HOME // Map PERSONAL to HOME
            else -> CredHolderPhoneType.OTHER
        }

        return CredHolderPhone(phoneType, fullPhone)
    }

    /**
     * Maps BadgeHubAddress to CredHolderStreetAddr entity.
     * Creates StreetAddr from BadgeHub address data and wraps it in CredHolderStreetAddr
     * with the mapped address type.
     *
     * @param badgeHubAddress BadgeHub address data
     * @return CredHolderStreetAddr entity or null if invalid
     */
    private fun mapBadgeHubAddressToCredHolderStreetAddr(badgeHubAddress: BadgeHubAddress): CredHolderStreetAddr? {
        // Require at least line1 or city to be present
        if (badgeHubAddress.line1.isNullOrBlank() && badgeHubAddress.city.isNullOrBlank()) {
            return null
        }

        // Combine line2 and line3 if they exist
        val line2Combined = when {
            !badgeHubAddress.line2.isNullOrBlank() && !badgeHubAddress.line3.isNullOrBlank() ->
                "${badgeHubAddress.line2}, ${badgeHubAddress.line3}"
            !badgeHubAddress.line2.isNullOrBlank() -> badgeHubAddress.line2
            !badgeHubAddress.line3.isNullOrBlank() -> badgeHubAddress.line3
            else -> null
        }

        // Create StreetAddr from BadgeHub address fields:
        // line1, line2, city, state, zip, country
        val streetAddr = StreetAddr(
            badgeHubAddress.line1,
            line2Combined,
            badgeHubAddress.city,
            badgeHubAddress.state,
            badgeHubAddress.zipcode,
            badgeHubAddress.country
        )

        // Map typename to CredHolderStreetAddrType
        val addrType = when (badgeHubAddress.typename?.uppercase()) {
            "HOME" -> CredHolderStreetAddrType.HOME
            "WORK" -> CredHolderStreetAddrType.WORK
            "PERSONAL" -> CredHolderStreetAddrType.HOME // Map PERSONAL to HOME
            else -> CredHolderStreetAddrType.OTHER
        }

        return CredHolderStreetAddr(addrType, streetAddr)
    }

    /**
     * Processes credentials from BadgeHub data, creating or updating Cred entities and linking them to CredHolder.
     * Uses BadgeHub's uid as the Cred's uuid.
     * Fields from BadgeHub credential are stored directly on the Cred class.
     * If the credential has a value, creates a CardPin holding either the PIN (for PIN types)
     * or the card number, plus the facility code.
     * Sets credTemplate based on credentialtypename:
     * - If credentialtypename is "PIN" or "PIN CODE" (case-insensitive), uses UNIQUE_PIN template
     * - Otherwise uses CARD_PIN template
     * After processing all credentials, deletes any z9 Cred entities that are not in the current BadgeHub set.
     * Also sets credHolder.pin from the first cred where credentialtypename is "PIN" or "PIN CODE" (case-insensitive).
     */
    private fun processCredentials(session: Session, credHolder: CredHolder, credentials: List<BadgeHubCredential>) {
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}processCredentials: Processing ${credentials.size} credentials for CredHolder unid=${credHolder.unid}")
        }

        // Query existing Cred entities for this CredHolder
        val existingCreds = session.createQuery(
            "FROM Cred c WHERE c.credHolder = :credHolder"
        ).setParameter("credHolder", credHolder).list() as List<Cred>

        // Create a map of existing Creds by uuid
        val existingCredsByUuid = existingCreds.associateBy { it.uuid }

        // Track which Cred uids we've processed
        val processedCredUids = mutableSetOf<String?>()

        // Look up credential templates for this account
        val cardPinTemplate = lookupCredTemplate(session, credHolder.account, "CARD_PIN")
        val uniquePinTemplate = lookupCredTemplate(session, credHolder.account, "UNIQUE_PIN")

        if (cardPinTemplate == null) {
            logger.warn("${logPrefix}processCredentials: CredTemplate with tag CARD_PIN not found for account ${credHolder.account?.unid}")
        }
        if (uniquePinTemplate == null) {
            logger.warn("${logPrefix}processCredentials: CredTemplate with tag UNIQUE_PIN not found for account ${credHolder.account?.unid}")
        }

        for (badgeHubCred in credentials) {
            // In CloudEvent format, use uid as the cred uniqueIdentifier, or credentialuid as fallback
            val credUid = badgeHubCred.uid ?: badgeHubCred.credentialuid
            if (credUid.isNullOrBlank()) {
                logger.warn("${logPrefix}processCredentials: Skipping credential with no uid or credentialuid")
                continue
            }
            processedCredUids.add(credUid)

            val existingCred = existingCredsByUuid[credUid]

            if (existingCred != null) {
                // Update existing Cred
                updateCredFromBadgeHubCredential(existingCred, badgeHubCred, cardPinTemplate, uniquePinTemplate)
                session.saveOrUpdate(existingCred)
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}processCredentials: Updated existing ${Logging.toRefString(existingCred)} for credential uid=$credUid")
                }
            } else {
                // Create new Cred
                val newCred = createCredFromBadgeHubCredential(badgeHubCred, credHolder, credUid, cardPinTemplate, uniquePinTemplate)
                session.save(newCred)
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}processCredentials: Created new ${Logging.toRefString(newCred)} for credential uid=$credUid")
                }
            }
        }

        // Delete z9 Creds with a uuid that are no longer in BadgeHub
        for (existingCred in existingCreds) {
            if (existingCred.uuid != null && !processedCredUids.contains(existingCred.uuid)) {
                logger.info("${logPrefix}processCredentials: Deleting ${Logging.toRefString(existingCred)} (not in BadgeHub snapshot)")
                session.delete(existingCred)
            }
        }

        // Set credHolder.pin from BadgeHub PIN credential
        val pinCred = credentials.firstOrNull { badgeHubCred ->
            isPinCredentialType(badgeHubCred.credentialtypename)
        }

        val pinValue = pinCred?.value
        if (credHolder.pin != pinValue) {
            credHolder.pin = pinValue
            if (logger.isDebugEnabled) {
                logger.debug("${logPrefix}processCredentials: Set credHolder.pin=${if (pinValue != null) "****" else "null"} for ${Logging.toRefString(credHolder)}")
            }
        }

    }

    /**
     * Creates a new Cred entity from BadgeHub credential data.
     * Fields from BadgeHub credential are stored directly on the Cred class.
     * Creates a CardPin object if the credential has a value.
     */
    internal fun createCredFromBadgeHubCredential(badgeHubCred: BadgeHubCredential, credHolder: CredHolder, credUid: String, cardPinTemplate: CredTemplate?, uniquePinTemplate: CredTemplate?): Cred {
        val cred = Cred()
        cred.uuid = credUid
        cred.credHolder = credHolder
        cred.account = credHolder.account

        // Mark credential enabled
        cred.enabled = true

        // Set card number and PIN, facility code and template based on credential type
        val isPinType = isPinCredentialType(badgeHubCred.credentialtypename)
        val credValue = badgeHubCred.value
        if (!credValue.isNullOrBlank()) {
            val cardPin = CardPin()
            // Set either pin or credNum based on credential type
            if (isPinType) {
                // For pin type, set pin field
                cardPin.pin = credValue
            } else {
                // For non-pin type, parse value as number into credNum
                try {
                    cardPin.credNum = BigInteger(credValue)
                } catch (e: NumberFormatException) {
                    logger.warn("${logPrefix}createCredFromBadgeHubCredential: Invalid card number: $credValue for ${Logging.toRefString(cred)}", e)
                }
            }

            if (!badgeHubCred.facilitycode.isNullOrBlank()) {
                try {
                    cardPin.facilityCode = badgeHubCred.facilitycode.toInt()
                } catch (e: NumberFormatException) {
                    logger.warn("${logPrefix}createCredFromBadgeHubCredential: Invalid facility code: ${badgeHubCred.facilitycode} for ${Logging.toRefString(cred)}", e)
                }
            }
            cred.cardPin = cardPin
        }

        // Parse and set effective and expires dates
        val effectiveDate = parseBadgeHubDate(badgeHubCred.unzonedactivationdate)
        if (effectiveDate != null) {
            cred.effective = effectiveDate
        }
        val expiresDate = parseBadgeHubDate(badgeHubCred.unzonedexpirationdate)
        if (expiresDate != null) {
            cred.expires = expiresDate
        }
        fixEffectiveExpiresIfNeeded(cred)

        cred.autoSetName = true

        // Enable DOOR privilege
        val allowedPrivTypes = PrivTypes()
        allowedPrivTypes.door = true
        cred.allowedPrivTypes = allowedPrivTypes

        // Set credential template based on credential type
        val credTemplate = if (isPinType) uniquePinTemplate else cardPinTemplate
        if (credTemplate != null) {
            cred.credTemplate = credTemplate
            // If pin is set and template has pinUnique, set it on the cardPin
            if (cred.cardPin?.pin != null) {
                credTemplate.cardPinTemplate?.pinUnique?.let { pinUnique ->
                    cred.cardPin!!.pinUnique = pinUnique
                }
            }
        }

        logger.info("${logPrefix}createCredFromBadgeHubCredential: created ${Logging.toRefString(cred)} for credential uid=$credUid, for ${Logging.toRefString(credHolder)}")
        return cred
    }

    /**
     * Look up a `CredTemplate` by tag, scoped to `account` when present, falling
     * back to the global template registry otherwise.
     */
    internal fun lookupCredTemplate(session: Session, account: Account?, tag: String): CredTemplate? {
        return if (account != null) {
            DbFacade.findCredTemplateByTagAndAccount(session, tag, account.unid)
        } else {
            DbFacade.findCredTemplateByTag(session, tag)
        }
    }

    /**
     * Updates an existing Cred entity from BadgeHub credential data.
     * Updates the CardPin from the credential value and reconciles the credTemplate
     * with the credential type.
     */
    internal fun updateCredFromBadgeHubCredential(cred: Cred, badgeHubCred: BadgeHubCredential, cardPinTemplate: CredTemplate?, uniquePinTemplate: CredTemplate?) {
        // Ensure cardPin is populated with value and facilitycode
        val credValue = badgeHubCred.value
        if (!credValue.isNullOrBlank()) {
            if (cred.cardPin == null) {
                cred.cardPin = CardPin()
            }
            // Set either pin or credNum based on credential type
            val isPinType = isPinCredentialType(badgeHubCred.credentialtypename)

            if (isPinType) {
                // For pin credential type, set pin field and clear credNum
                cred.cardPin!!.pin = credValue
                cred.cardPin!!.credNum = null
                // CardPin pinUnique from matching template
                val templatePinUnique = cred.credTemplate?.cardPinTemplate?.pinUnique
                if (templatePinUnique != null) {
                    cred.cardPin!!.pinUnique = templatePinUnique
                }
            } else {
                // For non-pin credential types, parse as number into credNum
                try {
                    cred.cardPin!!.credNum = BigInteger(credValue)
                } catch (e: NumberFormatException) {
                    logger.warn("${logPrefix}updateCredFromBadgeHubCredential: Invalid card number: $credValue for ${Logging.toRefString(cred)}", e)
                }
                // Non-pin credentials carry no pin
                cred.cardPin!!.pin = null
                cred.cardPin!!.pinUnique = null
            }

            // Update facilitycode
            if (!badgeHubCred.facilitycode.isNullOrBlank()) {
                try {
                    cred.cardPin!!.facilityCode = badgeHubCred.facilitycode.toInt()
                } catch (e: NumberFormatException) {
                    logger.warn("${logPrefix}updateCredFromBadgeHubCredential: Invalid facility code: ${badgeHubCred.facilitycode} for ${Logging.toRefString(cred)}", e)
                }
            }
        }

        // Update credTemplate if credentialtypename is set
        // Use "UNIQUE_PIN" if credentialtypename is a PIN type, otherwise "CARD_PIN"
        val credentialTypeName = badgeHubCred.credentialtypename
        if (!credentialTypeName.isNullOrBlank()) {
            val isPinType = isPinCredentialType(credentialTypeName)

            // Reconciliation: if the Cred's current credTemplate tag does not match
            // the tag implied by the incoming credentialtypename, swap in the matching template.
            val desiredTemplate = if (isPinType) uniquePinTemplate else cardPinTemplate
            val desiredTag = if (isPinType) "UNIQUE_PIN" else "CARD_PIN"
            if (desiredTemplate != null && cred.credTemplate?.tag != desiredTag) {
                logger.info("${logPrefix}updateCredFromBadgeHubCredential: reconciling credTemplate tag=${cred.credTemplate?.tag} -> $desiredTag for ${Logging.toRefString(cred)} (credentialtypename=$credentialTypeName)")
                cred.credTemplate = desiredTemplate
                // when changing templates keep cardPin.pinUnique in lock-step with the new template
                if (cred.cardPin?.pin != null) {
                    desiredTemplate.cardPinTemplate?.pinUnique?.let { pinUnique ->
                        cred.cardPin!!.pinUnique = pinUnique
                    }
                }
            }
        }

        // Parse and set effective and expires dates
        val effectiveDate = parseBadgeHubDate(badgeHubCred.unzonedactivationdate)
        if (effectiveDate != null) {
            cred.effective = effectiveDate
        }
        val expiresDate = parseBadgeHubDate(badgeHubCred.unzonedexpirationdate)
        if (expiresDate != null) {
            cred.expires = expiresDate
        }
        fixEffectiveExpiresIfNeeded(cred)

        cred.autoSetName = true
    }

    /**
     * Parses BadgeHub date string to Date.
     * Expected format: "2026-03-24T00:00:00-06:00", with ISO date-time as fallback.
     */
    internal fun parseBadgeHubDate(dateString: String?): Date? {
        if (dateString.isNullOrBlank()) {
            return null
        }
        return try {
            // Try parsing with SimpleDateFormat first
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
            dateFormat.parse(dateString)
        } catch (e: ParseException) {
            try {
                // If that fails, try DateTimeFormatter
                val temporal = DateTimeFormatter.ISO_DATE_TIME.parse(dateString)
                Date.from(Instant.from(temporal))
            } catch (e2: Exception) {
                logger.warn("${logPrefix}parseBadgeHubDate: Failed to parse date: $dateString", e2)
                null
            }
        }
    }

    /**
     * If effective is not before expires, shift effective to 1 hour before expires
     * so the credential has a non-empty validity period.
     */
    private fun fixEffectiveExpiresIfNeeded(cred: Cred) {
        val effective = cred.effective
        val expires = cred.expires
        if (effective != null && expires != null && effective.time >= expires.time) {
            val newEffective = Date(expires.time - 3_600_000L)
            logger.warn("${logPrefix}fixEffectiveExpiresIfNeeded: ${Logging.toRefString(cred)} has effective (${effective}) >= expires (${expires}), setting effective to $newEffective")
            cred.effective = newEffective
        }
    }

    /**
     * Checks if a credential type name indicates a PIN credential (case-insensitive).
     * Returns true for "pin" or "PIN CODE" (both case-insensitive), false otherwise.
     */
    private fun isPinCredentialType(credentialTypeName: String?): Boolean {
        if (credentialTypeName.isNullOrBlank()) {
            return false
        }
        val normalized = credentialTypeName.trim().uppercase()
        return normalized == "PIN" || normalized == "PIN CODE"
    }

    /**
     * Processes security groups from BadgeHub data, creating or updating DoorAccessPriv entities.
     * Maps security group uid to DoorAccessPriv's externalId.
     * Maps security group name to DoorAccessPriv's name.
     * Sets enabled = true.
     * Associates with Account via the inherited account property.
     * If a DoorAccessPriv with the same externalId exists, updates it. Otherwise creates a new one.
     *
     * @param session Hibernate session
     * @param account BadgeHub account
     * @param securitygroups List of BadgeHubSecurityGroup from BadgeHub
     * @return List of DoorAccessPriv objects (created or updated)
     */
    private fun processSecurityGroups(session: Session, account: Account?, securitygroups: List<BadgeHubSecurityGroup>): List<DoorAccessPriv> {
        val doorAccessPrivs = mutableListOf<DoorAccessPriv>()
        val processedUids = mutableSetOf<String?>()

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}processSecurityGroups: Processing ${securitygroups.size} security groups")
        }

        for (securitygroup in securitygroups) {
            val securityGroupUid = securitygroup.uid
            val securityGroupName = securitygroup.name

            if (securityGroupUid.isNullOrBlank()) {
                logger.warn("${logPrefix}processSecurityGroups: Skipping security group with no uid")
                continue
            }

            // Skip duplicate entries within the same batch
            if (securityGroupUid in processedUids) {
                logger.warn("${logPrefix}processSecurityGroups: Skipping duplicate security group uid=$securityGroupUid name=$securityGroupName")
                continue
            }

            processedUids.add(securityGroupUid)

            if (securityGroupName.isNullOrBlank()) {
                logger.warn("${logPrefix}processSecurityGroups: Skipping security group with no name, uid=$securityGroupUid")
                continue
            }

            // Query for existing DoorAccessPriv by externalId and account
            val existingPrivsQuery = if (account != null) {
                session.createQuery(
                    "FROM DoorAccessPriv dap WHERE dap.externalId = :externalId AND dap.account = :account"
                ).setParameter("externalId", securityGroupUid)
                    .setParameter("account", account)
            } else {
                logger.warn("${logPrefix}processSecurityGroups: account is null when looking up DoorAccessPriv externalId=$securityGroupUid")
                session.createQuery(
                    "FROM DoorAccessPriv dap WHERE dap.externalId = :externalId"
                ).setParameter("externalId", securityGroupUid)
            }

            val existingPrivs = existingPrivsQuery.list() as List<DoorAccessPriv>
            if (existingPrivs.size > 1) {
                logger.warn("${logPrefix}processSecurityGroups: Found ${existingPrivs.size} DoorAccessPriv records with externalId=$securityGroupUid, expected 0 or 1")
            }

            val doorAccessPriv = if (existingPrivs.isNotEmpty()) {
                // Update existing DoorAccessPriv
                val existing = existingPrivs[0]
                if (logger.isDebugEnabled) {
                    logger.debug("${logPrefix}processSecurityGroups: Found existing ${Logging.toRefString(existing)} for security group externalId=$securityGroupUid")
                }

                // Update name to match fresh BadgeHub value
                if (existing.name != securityGroupName) {
                    existing.name = securityGroupName
                    session.saveOrUpdate(existing)
                    logger.info("${logPrefix}processSecurityGroups: Updated DoorAccessPriv name to '$securityGroupName' for ${Logging.toRefString(existing)}")
                }
                existing
            } else {
                // Look up by name among privs without an externalId. This is the case of an existing z9 DoorAccessPriv with the same name that now needs to be associated with a BadgeHub externalId
                val privsByNameQuery = if (account != null) {
                    session.createQuery(
                        "FROM DoorAccessPriv dap WHERE dap.name = :name AND dap.externalId IS NULL AND dap.account = :account"
                    ).setParameter("name", securityGroupName)
                        .setParameter("account", account)
                } else {
                    session.createQuery(
                        "FROM DoorAccessPriv dap WHERE dap.name = :name AND dap.externalId IS NULL"
                    ).setParameter("name", securityGroupName)
                }
                val privsByName = privsByNameQuery.list() as List<DoorAccessPriv>

                if (privsByName.isNotEmpty()) {
                    // Found existing DoorAccessPriv with matching name and null externalId. Update it with BadgeHub's externalId
                    val existing = privsByName[0]
                    existing.externalId = securityGroupUid
                    session.saveOrUpdate(existing)
                    logger.info("${logPrefix}processSecurityGroups: Found existing ${Logging.toRefString(existing)} by name='$securityGroupName', set externalId=$securityGroupUid")
                    existing
                } else {
                    // Create new DoorAccessPriv
                    val newPriv = DoorAccessPriv()
                    newPriv.externalId = securityGroupUid
                    newPriv.name = securityGroupName
                    newPriv.enabled = true
                    newPriv.account = account
                    session.save(newPriv)
                    logger.info("${logPrefix}processSecurityGroups: Created new ${Logging.toRefString(newPriv)} with externalId=$securityGroupUid name='$securityGroupName' account=${account?.unid}")
                    newPriv
                }
            }

            doorAccessPrivs.add(doorAccessPriv)
        }

        return doorAccessPrivs
    }

    /**
     * Processes photo from BadgeHub entity, downloading from photourl and storing in CredHolderPhoto.
     * If photo exists with the same md5sum as photohash, does nothing.
     * If photo exists with a different md5sum, updates it.
     * If photo does not exist, creates it.
     * If photourl is null or blank and photo exists, removes it.
     */
    private fun processPhoto(session: Session, account: Account?, credHolder: CredHolder, photourl: String?, photohash: String?) {
        if (photourl.isNullOrBlank()) {
            // Photo URL is null or blank - remove photo if it exists
            if (credHolder.photo != null) {
                logger.info("${logPrefix}processPhoto: Removing photo for ${Logging.toRefString(credHolder)} (photourl is null/blank)")
                val existingPhoto = credHolder.photo
                credHolder.photo = null
                if (existingPhoto != null) {
                    session.delete(existingPhoto)
                }
            }
            return
        }

        // Check if photo already exists
        val existingPhoto = credHolder.photo
        if (existingPhoto != null && photohash != null) {
            val existingMd5sum = existingPhoto.image?.md5sum
            if (existingMd5sum == photohash) {
                // Photo hash matches - no need to download
                logger.info("${logPrefix}processPhoto: Photo hash unchanged for ${Logging.toRefString(credHolder)}, skipping download")
                return
            }
        }

        try {
            // Download photo from URL
            logger.info("${logPrefix}processPhoto: Downloading photo from $photourl for ${Logging.toRefString(credHolder)}")
            val photoBytes = downloadPhoto(photourl)

            if (photoBytes == null || photoBytes.isEmpty()) {
                logger.warn("${logPrefix}processPhoto: Downloaded photo is empty from $photourl for ${Logging.toRefString(credHolder)}")
                return
            }

            // Detect image format from URL extension or magic bytes
            val imageFormat = detectImageFormat(photourl, photoBytes)
            if (imageFormat == null) {
                logger.warn("${logPrefix}processPhoto: Could not detect image format from $photourl for ${Logging.toRefString(credHolder)}")
                return
            }

            // Detect image dimensions
            val dimensions = detectImageDimensions(photoBytes)
            val width = dimensions?.first ?: 0
            val height = dimensions?.second ?: 0

            // Calculate MD5 sum
            val md5sum = calculateMd5(photoBytes)

            // Get or create CredHolderPhoto
            val photo = existingPhoto ?: CredHolderPhoto()
            
            // Set up photo
            photo.credHolder = credHolder
            photo.account = account
            photo.uuid = credHolder.uuid

            photo.image = photo.image ?: Image()
            // Update image fields
            photo.image!!.imageFormat = imageFormat
            photo.image!!.width = width
            photo.image!!.height = height
            photo.image!!.bytes = photoBytes
            photo.image!!.bytesLen = photoBytes.size
            photo.image!!.md5sum = md5sum

            // Save photo
            if (existingPhoto == null) {
                session.save(photo)
                credHolder.photo = photo
                logger.info("${logPrefix}processPhoto: Created new ${Logging.toRefString(photo)} for ${Logging.toRefString(credHolder)}, size=${photoBytes.size} bytes, format=$imageFormat, ${width}x${height}")
            } else {
                logger.info("${logPrefix}processPhoto: Updated ${Logging.toRefString(photo)} for ${Logging.toRefString(credHolder)}, size=${photoBytes.size} bytes, format=$imageFormat, ${width}x${height}")
            }

        } catch (e: Exception) {
            logger.error("${logPrefix}processPhoto: Error downloading/processing photo from $photourl for ${Logging.toRefString(credHolder)}: ${e.message}", e)
        }
    }

    /**
     * Downloads photo from URL and returns bytes.
     * Supports HTTP/HTTPS URLs of public hosts, and of the hosts listed in the setting
     * z9.badgehub.photoHosts; redirects are not followed.
     */
    private fun downloadPhoto(photourl: String): ByteArray? {
        return try {
            val url = URL(photourl)

            if (url.protocol != "http" && url.protocol != "https" || !isPhotoHostAllowed(url.host)) {
                // Refuse file: URLs and hosts on this machine or the internal network
                logger.warn("${logPrefix}downloadPhoto: Refusing $photourl: not an HTTP/HTTPS URL of a public or listed host")
                null
            } else {
                // Handle HTTP/HTTPS URLs
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                val responseCode = connection.responseCode

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    connection.inputStream.use { it.readBytes() }
                } else {
                    logger.warn("${logPrefix}downloadPhoto: HTTP $responseCode when downloading $photourl")
                    null
                }
            }
        } catch (e: Exception) {
            logger.error("${logPrefix}downloadPhoto: Error downloading from $photourl: ${e.message}", e)
            null
        }
    }

    /**
     * Whether a photo may be downloaded from [host]: one listed in z9.badgehub.photoHosts,
     * or one none of whose addresses is loopback, any-local, link-local, site-local, unique-local or multicast.
     */
    private fun isPhotoHostAllowed(host: String): Boolean =
        host.isNotEmpty() && (host in System.getProperty("z9.badgehub.photoHosts", "").split(',').map { it.trim() } ||
            InetAddress.getAllByName(host).none {
                it.isLoopbackAddress || it.isAnyLocalAddress || it.isLinkLocalAddress || it.isSiteLocalAddress ||
                    it.isMulticastAddress || it is Inet6Address && (it.address[0].toInt() and 0xfe) == 0xfc
            })

    /**
     * Calculates MD5 hash of byte array.
     * @param bytes Byte array to hash
     * @return MD5 hash as hex string
     */
    private fun calculateMd5(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Detects image format from URL extension.
     * Falls back to magic bytes detection if URL extension is not recognized,
     * and to JPEG if neither matches.
     * @param photourl Photo URL
     * @param photoBytes Photo bytes
     * @return ImageFormat
     */
    private fun detectImageFormat(photourl: String, photoBytes: ByteArray): ImageFormat? {
        val urlLower = photourl.lowercase()

        // Try URL extension
        when {
            urlLower.endsWith(".jpg") || urlLower.endsWith(".jpeg") -> return ImageFormat.JPEG
            urlLower.endsWith(".png") -> return ImageFormat.PNG
            urlLower.endsWith(".gif") -> return ImageFormat.GIF
            urlLower.endsWith(".bmp") -> return ImageFormat.BMP
            urlLower.endsWith(".tiff") || urlLower.endsWith(".tif") -> return ImageFormat.TIFF
        }

        // Fall back to magic bytes detection
        if (photoBytes.size >= 2) {
            when {
                photoBytes[0] == 0xFF.toByte() && photoBytes[1] == 0xD8.toByte() -> return ImageFormat.JPEG
                photoBytes.size >= 4 && photoBytes[0] == 0x89.toByte() && photoBytes[1] == 0x50.toByte() &&
                        photoBytes[2] == 0x4E.toByte() && photoBytes[3] == 0x47.toByte() -> return ImageFormat.PNG
                photoBytes.size >= 3 && photoBytes[0] == 0x47.toByte() && photoBytes[1] == 0x49.toByte() &&
                        photoBytes[2] == 0x46.toByte() -> return ImageFormat.GIF
                photoBytes[0] == 0x42.toByte() && photoBytes[1] == 0x4D.toByte() -> return ImageFormat.BMP
            }
        }

        // Default to JPEG if all else fails
        logger.warn("${logPrefix}detectImageFormat: Unable to detect format from URL or magic bytes, defaulting to JPEG")
        return ImageFormat.JPEG
    }

    /**
     * Detects image dimensions using ImageIO.
     * @param photoBytes Photo bytes
     * @return Pair of (width, height) or null if detection fails
     */
    private fun detectImageDimensions(photoBytes: ByteArray): Pair<Int, Int>? {
        return try {
            val image = ImageIO.read(photoBytes.inputStream())
            image?.let { Pair(it.width, it.height) }
        } catch (e: Exception) {
            logger.warn("${logPrefix}detectImageDimensions: Error detecting dimensions: ${e.message}")
            null
        }
    }

    /**
     * Handles deletion of CredHolder from BadgeHub Entity data.
     * Deletes the CredHolder if it exists and does not belong to a different account.
     */
    private fun handleCredHolderDeletionFromEntity(session: Session, account: Account?, entity: BadgeHubEntity) {
        // Use entity uid as the unique identifier
        val uniqueIdentifier = entity.uid
        
        val existingCredHolders = session.createQuery(
            "FROM CredHolder ch WHERE ch.uuid = :uniqueIdentifier"
        ).setParameter("uniqueIdentifier", uniqueIdentifier).list() as List<CredHolder>

        if (existingCredHolders.isNotEmpty()) {
            val credHolder = existingCredHolders[0]
            // Refuse to delete a CredHolder that belongs to a different account
            val existingAccountUnid = credHolder.account?.unid
            val targetAccountUnid = account?.unid
            if (existingAccountUnid != null && targetAccountUnid != null && existingAccountUnid != targetAccountUnid) {
                logger.warn("${logPrefix}handleCredHolderDeletionFromEntity: skipping delete of entity.uid=$uniqueIdentifier -- ${Logging.toRefString(credHolder)} belongs to account unid=$existingAccountUnid but this webhook targets account unid=$targetAccountUnid")
                return
            }
            logger.info("${logPrefix}handleCredHolderDeletionFromEntity: Deleting ${Logging.toRefString(credHolder)} for entity.uid=$uniqueIdentifier")
            session.delete(credHolder)
            logger.info("${logPrefix}handleCredHolderDeletionFromEntity: Successfully deleted ${Logging.toRefString(credHolder)}")
        } else {
            logger.warn("${logPrefix}handleCredHolderDeletionFromEntity: No CredHolder found with entity.uid=$uniqueIdentifier to delete")
        }
    }
}
