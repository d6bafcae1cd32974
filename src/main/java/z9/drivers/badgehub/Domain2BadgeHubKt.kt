package z9.drivers.badgehub

import org.apache.logging.log4j.Logger
import z9.om.cred.priv.DoorAccessModifiers
import z9.util.UnobfuscatedLoggerFactory

/**
 * Internal, so every file in this module logs through it. The package and class names are passed
 * as literal strings alongside the class, so renaming or moving Domain2BadgeHub leaves them
 * unchanged.
 */
internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    Domain2BadgeHub::class.javaObjectType, "z9.drivers.badgehub", "Domain2BadgeHub")

/** Placeholder used for missing names. */
const val MISSING_NAME_PLACEHOLDER = "-"

/** Detail key holding the campus mapping. */
const val CAMPUS_DETAIL_KEY = "Campus_Mapping"

/**
 * Access-option detail keys, each mapped to a setter of the matching [DoorAccessModifiers] flag.
 */
val ACCESS_OPTION_DETAIL_KEYS: Map<String, (DoorAccessModifiers, Boolean) -> Unit> = linkedMapOf(
    "Use_Extended_Access_Point_Times" to { mods, value -> mods.extDoorTime = value },
    "Anti-passback_Exempt" to { mods, value -> mods.apbExempt = value },
    "Access_Doors_in_Lockdown_Mode" to { mods, value -> mods.emergencyStaticStateLockedExempt = value },
    "Allow_First_Credential_Unlock" to { mods, value -> mods.firstCredUnlock = value })
