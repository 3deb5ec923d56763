package orp.coc.plugin

import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files

import scala.tools.nsc.{ Global, Settings }
import scala.tools.nsc.reporters.StoreReporter
import scala.reflect.internal.util.BatchSourceFile

/** Compiles test sources in-process, with the plugin loaded by scalac from its classes folder. */
object PluginRun {

  def pathOf(c: Class[_]) = new File(c.getProtectionDomain.getCodeSource.getLocation.toURI).getPath

  /** Under Surefire java.class.path may be a manifest-only jar, so the compiler gets its own. */
  val classpath = List(classOf[OrpCocPlugin], classOf[Option[_]], classOf[scala.reflect.api.Universe], classOf[Global]) map pathOf

  case class Compiled(global: Global, errors: List[String], out: File) {
    /** Loads the compiled object and returns what its method result gives. */
    def result(obj: String): Any = {
      val loader = new URLClassLoader(Array(out.toURI.toURL), getClass.getClassLoader)
      loader.loadClass(obj).getMethod("result").invoke(null)
    }
  }

  /** The classes that the tests' sources use. */
  val family = """
      import orp.coc._
      import scala.collection.mutable.ListBuffer

      class Person(val name: String) {
        @option var spouse: Person = _
        @one var mother: Person = _
        @any(classOf[ListBuffer[Person]]) var children: Person = _
        @any(classOf[ListBuffer[String]]) val nicknames: String = name
        override def toString = name
      }

      class Family {
        val anna = new Person("Anna")
        val bob = new Person("Bob")
        val carl = new Person("Carl")
        val dora = new Person("Dora")
      }
  """

  /** Errors come as "line: message". */
  def compile(source: String): Compiled = {
    val settings = new Settings
    settings.plugin.value = List(classpath.head)
    settings.require.value = List("orp-coc")
    settings.classpath.value = classpath mkString File.pathSeparator
    settings.outdir.value = Files.createTempDirectory("orp-coc").toString
    val reporter = new StoreReporter
    val global = new Global(settings, reporter)
    new global.Run compileSources List(new BatchSourceFile("test.scala", source))
    val errors = reporter.infos.toList filter (_.severity == reporter.ERROR) map (i => i.pos.line + ": " + i.msg)
    Compiled(global, errors, new File(settings.outdir.value))
  }
}
