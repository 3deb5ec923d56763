/*
 * Registers a Scala compiler plugin whose four components form a chain of phases: code generation
 * tied to the parser, multiplicity inference after the typer, then checking and code
 * transformation, each listed after the phase named by the one before.
 */
package orp.coc.plugin

import components._

import scala.tools.nsc
import nsc.Global
import nsc.plugins.Plugin

class OrpCocPlugin(val global: Global) extends Plugin {
  override val name = "orp-coc"
  override val description = "A plugin for Object-Relational Programming (ORP) - 'content over container' extension."

  println("=== plugin info ==========")
  println(name)
  println(description)
  println("==========================")
  println()

  override val components: List[OrpCocComponentTrait] = {
    val codeGenerator = new OrpCocCodeGeneratorComponent(global, List("parser"), "orp-coc-code-generation", Some("parser"))

    val multiplicityInferer = new OrpCocMultiplicityInferComponent(global, List("typer"), "orp-coc-inferering")

    // This string must match the inferer's phase name exactly, misspelling included, or checking
    // is no longer ordered after inference.
    val multiplicityChecker = new OrpCocMuliplicityCheckerComponent(global, List("orp-coc-inferering"), "orp-coc-checking")

    val codeTransformer = new OrpCocCodeTransformerComponent(global, List("orp-coc-checking"), "orp-coc-code-transforming")

    codeGenerator :: multiplicityInferer :: multiplicityChecker :: codeTransformer :: Nil
  }
}
