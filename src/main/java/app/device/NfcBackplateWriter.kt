/*
 * Handles one armed NFC request at a time. It either writes an encoded backplate configuration to
 * a MIFARE Ultralight tag or reads the tag's fields back, then reports a single ParserState to the
 * caller. writeConfig or readConfig stores the options and callback in fields and registers this
 * object with the host activity's reader; onTagDiscovered then connects and branches on mode. Each
 * tag exchange is a synchronous transceive whose result is passed to a callback, so every step of
 * a chain runs on one call stack before the tag is closed. finishWith ends the request, except for
 * Reading, which leaves it armed for another tap.
 */
package app.device

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.MifareUltralight
import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel
import java.io.IOException

/**
 * All fields describe the request currently armed; arming a new one overwrites them, and
 * releaseActivity detaches the reader when it ends.
 */
class NfcBackplateWriter : ScanHandler, NfcAdapter.ReaderCallback {

	private var config: BackplateConfig? = null
	private var callback: ((ParserState) -> Unit)? = null
	private var activity: Activity? = null
	private var noSounds: Boolean = false
	/**
	 * Set on arming and cleared by the first delivery, so the caller's callback runs at most once
	 * per request.
	 */
	private var callbackPending: Boolean = false
	private var eventSink: BasicMessageChannel<Any?>? = null
	private var verbose = true
	private var mode = ConfigOperation.WriteConfig
	private var arguments = BackplateConfigureArguments()
	/**
	 * Counts bytes sent by writePages against the size set in writeConfigData; a total of 0
	 * suppresses progress events.
	 */
	private var progress = BackplateProgress(0, 0)
	/**
	 * Hex text from the "nfcp" option; nfcpBlock turns it into the block used by both the auth
	 * command and the page 229 write.
	 */
	private var nfcpData: String = ""

	override fun requestEnable(activity: Activity, eventSink: BasicMessageChannel<Any?>?) {
		// Only the sink is kept; until it is set, progress events are dropped.
		this.eventSink = eventSink
	}

	override fun writeConfig(activity: Activity, map: HashMap<String, Any>?, callback: ((ParserState) -> Unit)?) {
		this.callback = callback
		this.callbackPending = true
		this.config = null
		this.mode = ConfigOperation.WriteConfig
		this.progress = BackplateProgress(0, 0)
		// A missing or non-Boolean option leaves verbose off, and the next line turns noSounds on
		// by default.
		this.verbose = map?.get("verbose") as? Boolean ?: false
		this.noSounds = map?.get("noSounds") as? Boolean ?: true
		this.arguments = BackplateConfigureArguments.fromMap(map?.get("arguments") as? HashMap<String, Any?>)
		this.nfcpData = map?.get("nfcp") as? String ?: ""

		val config = BackplateConfig.fromMap(map?.get("config") as? HashMap<String, Any?>)

		// A config that cannot be parsed ends the request with Writing before any activity is
		// attached.
		if (config == null) {
			finishWith(ParserState.Writing)
			return
		}

		logDebug("version: ${config.version}")
		logDebug("masterId: ${config.masterId}")
		logDebug("siteFuse: ${config.siteFuse}")
		logDebug("fuseNumber: ${config.fuseNumber}")
		logDebug("chargerNumber: ${config.chargerNumber}")
		logDebug("chargerFuse: ${config.chargerFuse}")
		logDebug("siteKey: ${config.siteKey}")
		logDebug("installerName: ${config.installerName}")
		logDebug("installerPhone: ${config.installerPhone}")
		logDebug("ownerName: ${config.ownerName}")
		logDebug("ownerPhone: ${config.ownerPhone}")
		logDebug("streetName: ${config.streetName}")
		logDebug("streetNumber: ${config.streetNumber}")
		logDebug("postCode: ${config.postCode}")
		logDebug("area: ${config.area}")
		logDebug("country: ${config.country}")
		logDebug("wifiSSID: ${config.wifiSSID}")
		// The Wi-Fi password is masked instead of being logged.
		logDebug("wifiPwd: ****")

		// Stored before attaching, so startWriteFlow finds it when a tag arrives.
		this.config = config

		// Fails when the activity is not a HostActivity or its reader refuses the callback; the
		// request then ends with Initial at once.
		if (attachActivity(activity).not()) {
			finishWith(ParserState.Initial)
		}
	}

	override fun isAvailable(activity: Activity): Boolean {
		return activity.hasNfcFeature()
	}

	/**
	 * Arms a read rather than a write, with the same option defaults as writeConfig.
	 */
	override fun readConfig(activity: Activity, map: HashMap<String, Any>?, callback: ((ParserState) -> Unit)?) {
		this.callback = callback
		this.callbackPending = true
		this.config = null
		this.mode = ConfigOperation.ReadConfig
		this.verbose = map?.get("verbose") as? Boolean ?: false
		this.noSounds = map?.get("noSounds") as? Boolean ?: true
		this.arguments = BackplateConfigureArguments.fromMap(map?.get("arguments") as? HashMap<String, Any?>)
		this.nfcpData = map?.get("nfcp") as? String ?: ""

		if (attachActivity(activity).not()) {
			finishWith(ParserState.Initial)
		}
	}

	/**
	 * The 0x1B byte is appended after the nfcp block, and then the whole block is passed through
	 * reversedCopy. If that call reverses byte order, block [a,b,c,d] is sent as [0x1B,d,c,b,a].
	 */
	private fun buildPwdAuthCommand(): ByteArray {

		val nfcpBlock = nfcpBlock()
		nfcpBlock.addByte(0x1B.toByte())
		return nfcpBlock.reversedCopy().getBytes().toByteArray()
	}

	private fun nfcpBlock(): ByteBlock {
		// An unparseable or empty nfcp string falls back to ByteBlock(4).
		return nfcpData.hexToData()
			.let { if (it == null || it.size() == 0) ByteBlock(4) else it }
	}

	private fun logDebug(s: String) {
		if (verbose) {
			Log.d("ChargerBackplate", s)
		}
	}

	private fun reportProgress() {

		// Without a total, no write is under way, and this also avoids a division by zero.
		if (progress.total == 0) return

		// Example: 8 of 32 bytes gives a fraction of 0.25 and a percentage of 25.0.
		val fraction = progress.transmitted.toDouble() / progress.total
		val percentage = fraction * 100.0

		logDebug("Progress is $percentage% - ${progress.transmitted}/${progress.total} - $fraction")

		// With no attached activity, the update is only logged.
		val act = activity ?: return
		act.runOnUiThread { notifyProgressUi(this, fraction, percentage) }
	}

	private fun notifyProgressUi(writer: NfcBackplateWriter, fraction: Double, percentage: Double) {
		writer.eventSink?.send(
			mapOf(
				"fraction" to fraction,
				"percentage" to percentage,
			)
		)
	}

	/**
	 * Passes true to the callback on a Blank or Success status, and in write mode also when the
	 * tag is lost, so the chain can go on. On every other outcome it first ends the request, with
	 * Initial, or in read mode with a config holding only the UID, and then passes false.
	 */
	private fun authenticateWithPassword(ultralight: MifareUltralight, callback: (Boolean) -> Unit) {
		logDebug("Sending PWD Auth command")
		try {
			val response = ultralight.transceive(buildPwdAuthCommand())
			logDebug("Received Pwd Auth response ${bytesToHexDirect(response)}")
			when (response.parseAuthStatus()) {
				TagReadResult.Failure -> logDebug("PWD Auth failed with failure")
				TagReadResult.Unknown -> logDebug("PWD Auth failed with unknown status")
				TagReadResult.Blank -> {
					logDebug("PWD Auth finished successfully (blank)")
					callback.invoke(true)
					return
				}
				TagReadResult.Success -> {
					logDebug("PWD Auth finished successfully (success)")
					callback.invoke(true)
					return
				}
			}
			// Only the Failure and Unknown statuses reach this call, because the two success
			// branches return.
			handleAuthFailure(this, callback, ultralight)
			return

		} catch (e: TagLostException) {
			when (mode) {
				ConfigOperation.WriteConfig -> {
					logDebug("Connection to tag lost - ignoring - ${e.message}")
					// In write mode a lost tag is treated as a successful auth; the next
					// transceive then meets the loss itself.
					callback.invoke(true)
					return
				}
				ConfigOperation.ReadConfig -> {
					// Ends the read with only the UID, then falls through to callback(false)
					// below.
					finishWith(
						ParserState.Configured(
							BackplateConfig.create(null, ultralight.getCardUidHex())
						)
					)
				}
				else -> return
			}
		} catch (e: Exception) {
			logDebug("Failed to Pwd Auth - $e")
			finishWith(ParserState.Initial)
		}
		// Reached after a read-mode tag loss or any other exception, once the request has already
		// been finished.
		callback.invoke(false)
	}

	private fun handleAuthFailure(
		writer: NfcBackplateWriter,
		callback: (Boolean) -> Unit,
		ultralight: MifareUltralight,
	) {
		// Any mode other than these two returns without calling the callback, so the caller's
		// chain just stops.
		when (writer.mode) {
			ConfigOperation.WriteConfig -> writer.finishWith(
				ParserState.Initial
			)
			ConfigOperation.ReadConfig -> writer.finishWith(
				ParserState.Configured(
					BackplateConfig.create(null, ultralight.getCardUidHex())
				)
			)
			else -> return
		}
		callback.invoke(false)
	}

	/**
	 * FE CA as the first two bytes matches the first two bytes that writePasswordPages stores in
	 * page 230. An empty response, or a lone 0xFE byte, indexes past the end, and the catch in
	 * authenticateWithPassword then ends the request with Initial.
	 */
	private fun ByteArray.parseAuthStatus(): TagReadResult {
		return when {
			this[0] == 0x00.toByte() -> {
				TagReadResult.Blank
			}
			this[0] == 0xFE.toByte() && this[1] == 0xCA.toByte() -> {
				TagReadResult.Success
			}
			else -> {
				TagReadResult.Unknown
			}
		}
	}

	private fun readAllTagFields(ultralight: MifareUltralight) {
		// The field reads start only if auth passes; a failed auth has already ended the request.
		authenticateWithPassword(ultralight) {
			if (it) {
				val commands = mutableListOf(
					Command.ReadVersion,
					Command.ReadMasterId,
					Command.ReadFuseConfig,
					Command.ReadInstallerPhone,
					Command.ReadOwnerPhone,
					Command.ReadStreetName,
					Command.ReadStreetNumber,
					Command.ReadPostCode,
					Command.ReadArea,
					Command.ReadCountry,
					Command.ReadOwnerName,
					Command.ReadInstallerName,
					Command.ReadOverflowBackup,
					Command.ReadWifiSSID,
					Command.ReadWifiPassword,
					Command.ReadSiteId,
					Command.ReadFuseConfigNew,
				)

				// Takes the head of the list, sends it, and calls itself from the result, so the
				// 17 reads run in list order, nested one inside the next.
				fun nextCommand(commands: MutableList<Command>, fields: BackplateConfigFieldData) {
					val first = commands.firstOrNull()

					if (first == null) {
						val config = BackplateConfig.fromFields(fields)
						// The UID is attached before the site check, so a Paused result below
						// still carries it.
						config.tagId = ultralight.getCardUidHex()
						val siteId = config.siteKey
						// The site filter applies only when the tag has a site key and the allowed
						// list is not empty; a site outside the list gives Paused with only the
						// site and UID.
						if (siteId != null && arguments.allowedSites.isNotEmpty()) {
							if (arguments.allowedSites.contains(siteId).not()) {
								finishWith(
									ParserState.Paused(
										BackplateConfig.create(siteId, config.tagId)
									)
								)
								return
							}
						}
						finishWith(ParserState.Configured(config))

					} else {
						// Removed before sending, so the list shrinks by one each step and the
						// empty branch ends the recursion.
						commands.removeAt(0)
						sendReadCommand(
							first,
							ultralight
						) { result ->
							when (result) {
								is FetchResult.Failure -> {
									// One failed read ends the whole read with Initial and drops
									// the fields gathered so far.
									finishWith(ParserState.Initial)
								}
								is FetchResult.Success -> {
									val block = result.response
									when (first) {
										Command.ReadVersion -> fields.version = block
										Command.ReadMasterId -> fields.masterId = block
										Command.ReadFuseConfig -> fields.fuseConfig = block
										Command.ReadInstallerPhone -> fields.installerPhone = block
										Command.ReadOwnerPhone -> fields.ownerPhone = block
										Command.ReadStreetName -> fields.streetName = block
										Command.ReadStreetNumber -> fields.streetNumber = block
										Command.ReadPostCode -> fields.postCode = block
										Command.ReadArea -> fields.area = block
										Command.ReadCountry -> fields.country = block
										Command.ReadOwnerName -> fields.ownerName = block
										Command.ReadInstallerName -> fields.installerName = block
										Command.ReadOverflowBackup -> fields.overflowBackup = block
										Command.ReadWifiSSID -> fields.wifiSSID = block
										Command.ReadWifiPassword -> fields.wifiPassword = block
										Command.ReadSiteId -> fields.siteId = block
										Command.ReadFuseConfigNew -> fields.fuseConfigNew = block
										else -> Unit
									}
									nextCommand(commands, fields)
								}
							}
						}
					}
				}

				nextCommand(commands, BackplateConfigFieldData())
			}
		}
	}

	/**
	 * On a lost tag it finishes with Reading and never calls the callback, so the caller's chain
	 * stops while the request stays armed. Other exceptions are passed on as Failure, whose error
	 * type checkPasswordProtected inspects.
	 */
	private fun sendReadCommand(
		command: Command,
		ultralight: MifareUltralight,
		callback: (FetchResult) -> Unit,
	) {
		try {
			logDebug("Sending command code ${command.toResult().asText()}")
			val code = ultralight.transceive(command.toPayload().toByteArray())
			val block = ByteBlock(code.toList())
			logDebug("Received code ${bytesToHexDirect(code)}")
			callback.invoke(FetchResult.Success(block))

		} catch (e: TagLostException) {
			logDebug("Connection to tag lost - ${e.message}")
			finishWith(ParserState.Reading)

		} catch (e: Exception) {
			logDebug("Failed to send command - $e")
			callback.invoke(FetchResult.Failure(e))
		}
	}

	/**
	 * A protected tag goes through auth, then the site check, then the data write. An unprotected
	 * tag first gets the web address, password and protection pages, then auth and the data write,
	 * with no site check. A step that fails has already finished the request inside its helper.
	 */
	private fun writeConfigWithAuth(
		config: BackplateConfig,
		data: ByteBlock,
		ultralight: MifareUltralight,
	) {
		checkPasswordProtected(ultralight) { isProtected ->
			if (isProtected) {
				authenticateWithPassword(ultralight) { auth ->
					if (auth) {
						checkSiteKey(ultralight) {
							writeConfigData(config, data, ultralight)
						}
					}
				}
			} else {
				writeWebAddressThenSetPassword(ultralight) { writeSuccess ->
					if (writeSuccess) {
						authenticateWithPassword(ultralight) { auth ->
							if (auth) {
								writeConfigData(config, data, ultralight)
							}
						}
					}
				}
			}
		}
	}

	private fun setPassword(ultralight: MifareUltralight, callback: (Boolean) -> Unit) {
		logDebug("Setting password...")
		writePasswordPages(ultralight, callback)
	}

	private fun writePasswordPages(ultralight: MifareUltralight, callback: (Boolean) -> Unit) {
		// Page 230 gets FE CA 00 00, and only after that succeeds is page 229 written.
		ByteBlock(listOf(0xFE.toByte(), 0xCA.toByte(), 0x00.toByte(), 0x00.toByte()))
			.writePages(ultralight, 230) { writeResult ->
				when (writeResult) {
					WriteResult.Failure, WriteResult.InvalidResponse, WriteResult.LostConnection -> {
						callback.invoke(false)
					}

					WriteResult.Success -> {
						writeLockConfig(ultralight, callback)
					}
				}
			}
	}

	private fun writeLockConfig(
		ultralight: MifareUltralight,
		callback: (Boolean) -> Unit,
	) {
		// Page 229 gets the nfcp block after reversedCopy, the same source that
		// buildPwdAuthCommand uses.
		nfcpBlock().reversedCopy()
			.writePages(ultralight, 229) { writeResult ->
				when (writeResult) {
					WriteResult.Failure, WriteResult.InvalidResponse, WriteResult.LostConnection -> {
						callback.invoke(false)
					}
					WriteResult.Success -> {
						callback.invoke(true)
					}
				}
			}
	}

	private fun setProtectionLevel(ultralight: MifareUltralight, callback: (Boolean) -> Unit) {
		logDebug("Setting protection level...")
		// Infix calls evaluate left to right: 0 shl 3 is 0, 0 or 1 is 1, and 1 shl 7 is 128, so
		// the byte is 0x80, which is -128 as a signed Byte.
		val byte = (((0 shl 3) or 1 shl 7)).toByte()
		// Compared as unsigned, so the high bit counts as a positive value
		if (byte.toUByte().toUInt() > 0u) {
			writeProtectionByte(byte, ultralight, callback)
		} else {
			writeAccessConfigPage(ultralight, callback)
		}
	}

	private fun writeAccessConfigPage(
		ultralight: MifareUltralight,
		callback: (Boolean) -> Unit,
	) {
		// 0x1D in the last byte is the same page number that writeConfigData uses as the start of
		// a full or wipe write.
		ByteBlock(listOf(0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0x1D.toByte()))
			.writePages(ultralight, 227) { writeResult ->
				when (writeResult) {
					WriteResult.Failure, WriteResult.InvalidResponse, WriteResult.LostConnection -> {
						callback.invoke(false)
					}
					WriteResult.Success -> {
						callback.invoke(true)
					}
				}
			}
	}

	private fun writeProtectionByte(
		byte: Byte,
		ultralight: MifareUltralight,
		callback: (Boolean) -> Unit,
	) {
		// Page 228 is written before page 227, because writeAccessConfigPage runs only after this
		// write succeeds.
		ByteBlock(listOf(byte, 0x00.toByte(), 0x00.toByte(), 0x00.toByte()))
			.writePages(ultralight, 228) { writeResult ->
				when (writeResult) {
					WriteResult.Failure, WriteResult.InvalidResponse, WriteResult.LostConnection -> {
						callback.invoke(false)
					}
					WriteResult.Success -> {
						writeAccessConfigPage(ultralight, callback)
					}
				}
			}
	}

	private fun writeConfigData(
		config: BackplateConfig,
		data: ByteBlock,
		ultralight: MifareUltralight,
	) {
		logDebug("Generated config data of ${data.size()} bytes")
		logDebug("Data:")
		logDebug(data.asText())

		// The total is set before the first page, so each percentage counts against the whole
		// block.
		progress.total = data.size()
		reportProgress()

		val startPage = when (arguments.type) {
			BackplateType.Full, BackplateType.Wipe -> 0x1D
			// A Wi-Fi write starts at the SSID range instead of 0x1D and writes only the block the
			// encoder produced for that type.
			BackplateType.Wifi -> getWifiSsidRange().startInt
		}

		data.writePages(ultralight, startPage) { writeResult ->
			when (writeResult) {
				WriteResult.Failure, WriteResult.InvalidResponse -> {
					finishWith(ParserState.Initial)
				}
				WriteResult.Success -> {
					finishWith(ParserState.Configured(config))
				}
				WriteResult.LostConnection -> {
					// A lost tag resets the visible progress to 0 and ends with Reading, so the
					// request waits for the tag to be tapped again.
					progress.transmitted = 0
					reportProgress()
					finishWith(ParserState.Reading)
				}
			}
		}
	}

	private fun ByteBlock.writePages(
		ultralight: MifareUltralight,
		index: Int,
		callback: (WriteResult) -> Unit,
	) {
		val head = head(4)
		// A short tail is padded to four bytes. Example: 10 bytes starting at 0x1D go to pages
		// 0x1D and 0x1E, and bytes 8 to 9 plus two padding bytes go to 0x1F.
		val page = if (head.size() < 4) head.concat(ByteBlock(4 - head.size())) else head
		// 0xA2 is the page write command, followed by the page index and four data bytes
		val section = ByteBlock(listOf(0xA2.toByte(), index.toByte())).concat(page)
		logDebug("Write block ${section.asText()}")
		try {
			val code = ultralight.transceive(section.getBytes().toByteArray())
			// 0x0A is the acknowledge code
			if (code[0] != 0x0A.toByte()) {
				logDebug("Write config error, no success code - ${bytesToHexDirect(code)}")
				callback.invoke(WriteResult.InvalidResponse)
				return
			}
			// The bytes after this page go to the next page index as a new block, and transmitted
			// grows by 4 only when more data follows.
			val size = this.size() - 4
			if (size > 0) {
				progress.transmitted += 4
				reportProgress()
				logDebug("Writing next batch $size")
				ByteBlock(getBytes().drop(4)).writePages(
					ultralight,
					index + 1,
					callback
				)
				return
			}
			logDebug("Completed successfully")
			callback.invoke(WriteResult.Success)

		} catch (e: TagLostException) {
			logDebug("Connection to tag lost")
			callback.invoke(WriteResult.LostConnection)

		} catch (e: Exception) {
			logDebug("Write config error - $e")
			callback.invoke(WriteResult.Failure)
		}
	}

	private fun startWriteFlow(ultralight: MifareUltralight) {
		val uid = ultralight.getCardUidHex()
		// The checks run in order: stored config, target UID, master id default, wipe reset,
		// encoding, existing backplates; only then is the tag written.
		val config = this.config ?: run {
			finishWith(ParserState.Writing)
			return
		}

		// If a target UID is set, fail if tag doesn't match
		val targetUid = arguments.targetTagId
		if (targetUid != null && targetUid != uid) {
			finishWith(ParserState.Failed(BackplateConfig.create(null, uid)))
			return
		}

		// If the config doesn't have a master id set, set it to the uid as a hex value
		if (config.masterId == 0UL) {
			// Example: UID "04A1B2" gives master id 0x04A1B2, which is 303538.
			config.masterId = uid.toULong(16)
		}

		// Reset master id if wiping tag
		// This runs after the UID default, so a wipe always writes master id 0.
		if (arguments.type == BackplateType.Wipe) {
			config.masterId = 0UL
		}

		// Encode config data
		val data = config.encode(arguments.type) ?: run {
			finishWith(ParserState.Writing)
			return
		}

		// If tag is already among the existing backplates, dont overwrite
		if (this.arguments.existingBackplates.contains(uid)) {
			// Closed is reported without touching the tag; the master id change above stays only
			// on the stored config.
			finishWith(ParserState.Closed)
			return
		}

		// Start writing process
		config.tagId = uid
		writeConfigWithAuth(config, data, ultralight)
	}

	private fun writeWebAddressThenSetPassword(
		ultralight: MifareUltralight,
		callback: (Boolean) -> Unit,
	) {
		// The web address, password and protection steps run in that order; any failure ends the
		// request with Initial and the outer callback is never called.
		writeWebAddress(ultralight) { writeSuccess ->
			if (writeSuccess.not()) {
				finishWith(ParserState.Initial)
			} else {
				setPassword(ultralight) { passwordSet ->
					if (passwordSet.not()) {
						finishWith(ParserState.Initial)
					} else {
						setProtectionLevel(ultralight) { protectionSet ->
							if (protectionSet.not()) {
								finishWith(ParserState.Initial)
							} else {
								callback.invoke(true)
							}
						}
					}
				}
			}
		}
	}

	private fun writeWebAddress(ultralight: MifareUltralight, callback: (Boolean) -> Unit) {
		logDebug("Writing Web Address...")
		// NDEF message TLV holding a single URI record, followed by the terminator TLV
		ByteBlock(
			listOf<Byte>(
				0x03, 0x0D, 0xD1.toByte(), 0x01, 0x09, 0x55,
				0x01, 0x65, 0x61, 0x73, 0x65, 0x65, 0x2E, 0x6E, 0x6F, 0xFE.toByte()
			)
		)
			.writePages(ultralight, 0x04) { writeResult ->
				when (writeResult) {
					WriteResult.Failure, WriteResult.InvalidResponse, WriteResult.LostConnection -> {
						callback.invoke(false)
					}

					WriteResult.Success -> {
						callback.invoke(true)
					}
				}
			}
	}

	private fun attachActivity(activity: Activity): Boolean {
		// The activity is stored only after the reader accepts this callback, so a refused attach
		// leaves no reference behind.
		val host = (activity as? HostActivity) ?: return false
		if (host.nfcReader.setCallback(this).not()) return false
		this.activity = activity
		return true
	}

	private fun finishWith(state: ParserState) {
		// Reading means the tag was lost, so the callback is kept pending and the reader stays
		// attached for a retry.
		if (state == ParserState.Reading) {
			logDebug("Lost connection, try again")
			return
		}
		releaseActivity(state)
	}

	private fun releaseActivity(state: ParserState) {
		// Each scan delivers its result at most once. The flag is cleared before posting, so a
		// second finishWith only detaches the activity. With no activity, the callback is invoked
		// at once.
		if (this.callbackPending) {
			this.callbackPending = false
			val act = activity
			if (act != null) {
				act.runOnUiThread { deliverCallbackResult(state) }
			} else {
				deliverCallbackResult(state)
			}
		}
		(activity as? HostActivity)?.nfcReader?.clearCallback()
		// Once this is null, reportProgress stops posting until the next attach.
		activity = null
	}

	private fun deliverCallbackResult(state: ParserState) {
		val cb = this.callback
		cb?.invoke(state)
		// Cleared after the call, so a later delivery finds no callback.
		this.callback = null
	}

	override fun onTagDiscovered(tag: Tag?) {
		if (tag == null) {
			logDebug("Tag not found")
			finishWith(ParserState.Initial)
			return
		}

		// If the card is a mifare ultralight tag, write/read the data
		val ultralight = MifareUltralight.get(tag)
		if (ultralight == null) {
			logDebug("Tag found $tag, but it wasnt a mifare ultralight tag")
			finishWith(ParserState.Initial)

		} else {
			logDebug("Mifare tag found $ultralight")
			try {
				ultralight.connect()
			} catch (e: IOException) {
				// A tag taken away at once leaves the request waiting, as a lost connection does.
				logDebug("Failed to connect - $e")
				// Any other connect error ends the request with Initial.
				finishWith(if (e is TagLostException) ParserState.Reading else ParserState.Initial)
				return
			}

			when (mode) {
				ConfigOperation.WriteConfig -> startWriteFlow(ultralight)
				ConfigOperation.ReadConfig -> readAllTagFields(ultralight)
				else -> Unit
			}
			// Runs after the whole nested chain has returned, because every step above is a
			// synchronous transceive.
			ultralight.close()
		}
	}

	private fun checkPasswordProtected(
		ultralight: MifareUltralight,
		callback: (Boolean) -> Unit,
	) {
		logDebug("Checking for password protection")
		sendReadCommand(Command.CheckPasswordProtection, ultralight) { result ->
			when (result) {
				is FetchResult.Success -> {
					// A single 0x00 byte counts as protected and any other reply as not protected;
					// a read that throws an IOException is also taken as protected.
					val nullBytes = result.response.getBytes() == listOf(0x00.toByte())
					if (nullBytes.not()) {
						logDebug("Tag is NOT password protected")
						callback.invoke(false)
					} else {
						logDebug("Tag is password protected")
						callback.invoke(true)
					}
				}
				is FetchResult.Failure -> {
					when (result.error) {
						is IOException -> {
							logDebug("Tag is password protected")
							callback.invoke(true)
						}
						else -> {
							// Errors other than IOException end the request, and the write goes no
							// further.
							finishWith(ParserState.Initial)
						}
					}
				}
			}
		}
	}

	private fun checkSiteKey(ultralight: MifareUltralight, onMissing: () -> Unit) {
		logDebug("Checking for site key")
		sendReadCommand(Command.ReadSiteId, ultralight) { result ->
			when (result) {
				is FetchResult.Success -> {
					val siteDecimal = formatSiteId(result.response.readLong().toLong())
					logDebug("Tag already configured for site $siteDecimal")
					// The write goes on when no site is read, when the allowed list is empty, or
					// when the site is in it; otherwise the request pauses with the site and UID.
					if (siteDecimal != null
						&& arguments.allowedSites.isNotEmpty()
						&& arguments.allowedSites.contains(siteDecimal).not()) {
						finishWith(
							ParserState.Paused(
								BackplateConfig.create(
									siteDecimal,
									ultralight.getCardUidHex()
								)
							)
						)
					} else {
						onMissing()
					}
				}
				is FetchResult.Failure -> {
					// If the site read fails, the request ends with Initial before any config data
					// is written.
					finishWith(ParserState.Initial)
				}
			}
		}
	}
}
