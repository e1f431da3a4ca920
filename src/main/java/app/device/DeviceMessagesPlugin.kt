/*
 * Connects the Flutter engine to device code. Attaching to the engine creates one method channel
 * and two message channels, and method calls go to a PluginModel that exists only while an
 * activity is attached. Attaching to an activity builds a new PluginModel, registers it for
 * permission results, and gives it this plugin as the factory for the NFC and Bluetooth message
 * channels. Detaching unregisters and drops the model, so a method call that arrives without an
 * activity gets no reply.
 */
package app.device

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec

class DeviceMessagesPlugin :
  FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, TransportFactory {
  private lateinit var channel: MethodChannel
  private lateinit var nfcMessages: BasicMessageChannel<Any?>
  private lateinit var bluetoothMessages: BasicMessageChannel<Any?>

  private var handler: PluginModel? = null
  private var binding: ActivityPluginBinding? = null

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    val handler = PluginModel(binding)
    this.handler = handler
    this.binding = binding
    binding.addRequestPermissionsResultListener(handler)
    // openChannel reads the lateinit channels, so this relies on onAttachedToEngine having run
    // first.
    handler.applyMessages(this)
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(binding.binaryMessenger, "easee")
    nfcMessages = BasicMessageChannel(binding.binaryMessenger, "easee/nfc.messages", StandardMessageCodec.INSTANCE)
    bluetoothMessages = BasicMessageChannel(binding.binaryMessenger, "easee/bt.messages", StandardMessageCodec.INSTANCE)

    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromActivity() {
    handler?.let { binding?.removeRequestPermissionsResultListener(it) }
    handler = null
    binding = null
  }

  /**
   * A config-change detach fully tears down, and the reattach builds a fresh PluginModel.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(
    call: MethodCall,
    result: MethodChannel.Result
  ) {
    handler?.handleMethodCall(call, result)
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun openChannel(kind: TransportType): BasicMessageChannel<Any?> {
    return when (kind) {
      TransportType.NFC -> nfcMessages
      TransportType.Bluetooth -> bluetoothMessages
    }
  }
}
