// Stand-in for the Actions OTA SDK's remote status (obfuscated name kept): what the speaker reports before an
// upgrade.
package c.a.a.a

class b_2(val battery: Int, val version: Int, val packetSize: Int) {
    override fun toString() = "battery=$battery version=$version packetSize=$packetSize"
}
