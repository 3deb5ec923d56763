/*
 * A sealed set of five multiplicity markers, so a match over them can be checked for
 * exhaustiveness.
 */
package orp.coc.plugin.components

sealed trait MultiplicityInfo

case object OptionInfo extends MultiplicityInfo

case object OneInfo extends MultiplicityInfo

case object BareInfo extends MultiplicityInfo

case object NoneInfo extends MultiplicityInfo

case object AnyInfo extends MultiplicityInfo
