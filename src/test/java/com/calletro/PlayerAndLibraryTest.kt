/*
 * Checks several library pieces against recording fakes: the player lifecycle calls that
 * PlayerDependencyPluginManager passes on to linked receivers, the flattening of intent extras
 * into a map, the comparison helpers, and how ConsentManager picks consent plugins from the plugin
 * list. Every recording receiver writes into the shared told list. The player test therefore
 * clears it once the plugins are in place and then compares the whole list, order included.
 * Plugins are registered through PluginManager.setPlugins as GENERAL entries built by general. The
 * player test also calls getInitiatedPlugins before it drives the player.
 */
package com.calletro

import android.content.Intent
import android.os.Bundle
import app.comparison.compareBy
import app.comparison.compareNullable
import app.comparison.naturalOrder
import com.calletro.player_protocol.api.PlayerEventCompletionListener
import com.calletro.plugin_manager.Plugin
import com.calletro.plugin_manager.PluginManager
import com.calletro.plugin_manager.cmp.ConsentManager
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.ReceiverPlugin
import com.calletro.plugin_manager.dependencyplugin.base.interfaces.SenderPlugin
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerDependencyPluginManager
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerReceiverPlugin
import com.calletro.plugin_manager.dependencyplugin.playerplugin.PlayerSenderPlugin
import com.calletro.ui.utils.intentDataToMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Shared by all receivers in this file. Each entry reads "<name> <what happened>", so one list
 * shows both which receiver was reached and in what order across receivers.
 */
val told = mutableListOf<String>()

/**
 * Has no behaviour of its own; it only serves as the PlayerSenderPlugin the manager is driven
 * with.
 */
class Player : PlayerSenderPlugin

/**
 * Writes one told entry per callback, prefixed with its name, so the same class can stand for
 * several receivers.
 */
open class RecordingReceiver(private val name: String) : PlayerReceiverPlugin {
    override fun playerDidCreate(player: PlayerSenderPlugin) { told += "$name created" }
    override fun playerDidDismiss(player: PlayerSenderPlugin) { told += "$name dismissed" }
    override fun playerDidFinishPlayItem(player: PlayerSenderPlugin, completion: PlayerEventCompletionListener) {
        told += "$name finished"
        // Answering true here is what lets the test expect one true in completions for each linked
        // receiver.
        completion.onFinish(true)
    }
    override fun playerProgressUpdate(player: PlayerSenderPlugin, position: Long, duration: Long) { told += "$name at $position/$duration" }
    override fun receiveEvent(eventName: String, sender: SenderPlugin, data: Any?) { told += "$name got $eventName $data" }
}

/**
 * Two subclasses give two distinct class names for the plugin list; they differ only in the name
 * they record.
 */
class ReceiverOne : RecordingReceiver("one")
class ReceiverTwo : RecordingReceiver("two")

/**
 * A ReceiverPlugin of dependency type ADS rather than a player receiver. It is registered between
 * one and two, and the expected list has no "ads" entries, so player events are expected not to
 * reach it.
 */
class AdsReceiver : ReceiverPlugin {
    override fun getDependencyType() = "ADS"
    override fun receiveEvent(eventName: String, sender: SenderPlugin, data: Any?) { told += "ads got $eventName" }
}

class PlayerAndLibraryTest : AppTest() {
    /**
     * Builds a GENERAL plugin entry with an id and, when cls is non-null, its class name; a null
     * cls gives an entry with no class.
     */
    private fun general(id: String, cls: Class<*>?) = Plugin(id, Plugin.Type.GENERAL, className = cls?.name)

    @Test
    fun playerRoundReachesTheLinkedReceivers() {
        // Plugin order is one, ads, two. In the expected told order, one comes before two at every
        // step, which is this list order with ads left out.
        PluginManager.getInstance().setPlugins(listOf(general("one", ReceiverOne::class.java),
            general("ads", AdsReceiver::class.java), general("two", ReceiverTwo::class.java)))
        PluginManager.getInstance().getInitiatedPlugins(Plugin.Type.GENERAL)
        val player = Player()
        val completions = mutableListOf<Boolean>()
        // Cleared only after the plugins are initiated, so only the player calls below are
        // recorded.
        told.clear()
        PlayerDependencyPluginManager.playerDidCreate(player)
        PlayerDependencyPluginManager.playerProgressUpdate(player, 5, 60)
        // The listener gets each receiver's answer. With two receivers both answering true,
        // completions ends as [true, true].
        PlayerDependencyPluginManager.playerDidFinishPlayItem(player) { completions += it }
        // The 7 is passed as event data, which each receiver records as "got cue 7".
        PlayerDependencyPluginManager.triggerEvent("cue", player, 7)
        PlayerDependencyPluginManager.playerDidDismiss(player)
        assertEquals(listOf("one created", "two created", "one at 5/60", "two at 5/60", "one finished", "two finished",
            "one got cue 7", "two got cue 7", "one dismissed", "two dismissed"), told)
        assertEquals(listOf(true, true), completions)
        // After playerDidDismiss the manager is expected to hold no receiver list for this player.
        assertNull(PlayerDependencyPluginManager.getReceiverPlugins(player))

        val alone = mutableListOf<Boolean>()
        // A fresh Player that was never announced with playerDidCreate still gets exactly one
        // true. The caller's listener is therefore answered even when no receivers are linked.
        PlayerDependencyPluginManager.playerDidFinishPlayItem(Player()) { alone += it }
        assertEquals(listOf(true), alone)
    }

    @Test
    fun intentExtrasBecomeAMap() {
        // The null String extra is expected to be left out of the map. The Int 42 and the Boolean
        // true come back as strings, and nested Bundles come back as nested maps.
        val intent = Intent().putExtra("id", 42).putExtra("none", null as String?)
            .putExtra("nested", Bundle().apply { putString("name", "x"); putBundle("deeper", Bundle().apply { putBoolean("on", true) }) })
        assertEquals(mapOf("id" to "42", "nested" to mapOf("name" to "x", "deeper" to mapOf("on" to "true"))), intentDataToMap(intent))
    }

    @Test
    fun comparisons() {
        // reversed turns the ascending natural order into descending: 1, 3, 2 sorts to 3, 2, 1.
        assertEquals(listOf(3, 2, 1), listOf(1, 3, 2).sortedWith(naturalOrder<Int>().reversed()))
        // compareNullable puts null before any value: null against "a" gives -1, and the swapped
        // call gives 1.
        assertEquals(-1, compareNullable(null, "a"))
        assertEquals(1, compareNullable("a", null))
        // Sorted by the number, then by the name: cy has 1 and comes first, while al and bo tie on
        // 2 and are split by name.
        val people = listOf("bo" to 2, "al" to 2, "cy" to 1)
        assertEquals(listOf("cy" to 1, "al" to 2, "bo" to 2),
            people.sortedWith { a, b -> compareBy(a, b, { it.second }, { it.first }) })
        // compareBy given no selectors is expected to throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { compareBy("a", "b") }
    }

    @Test
    fun consentManagerFindsOnlyConsentPlugins() {
        // Three entries: a class that is not a consent plugin, ConsentA (an IUserConsent from
        // StartupTest.kt), and one with no class. Only ConsentA is expected back.
        PluginManager.getInstance().setPlugins(listOf(general("plain", Player::class.java), general("consent", ConsentA::class.java),
            general("missing", null)))
        assertEquals(listOf(ConsentA::class.java), ConsentManager.getConsentPlugins().map { it.javaClass })
        assertEquals(true, ConsentManager.hasConsentPlugins())
        // With only the non-consent entry left, hasConsentPlugins turns false, so the answer
        // follows the current plugin list.
        PluginManager.getInstance().setPlugins(listOf(general("plain", Player::class.java)))
        assertEquals(false, ConsentManager.hasConsentPlugins())
    }
}
