package orp.coc.plugin.test

import scala.collection.mutable.ListBuffer
import java.io.File

object CompilerLaunchApp {

  /** Launches the Scala compiler with the arguments given to the
   * application.
   */
  def main(args: Array[String]) {
    useArgs(args)
  }

  /** Uses what's in this method as arguments. */
  private def useOwnArgs() {
  
    /** List of arguments: write one per line, in double quotes
     * and give a comma after each one.
     */
    val args = List(
      "-classpath",
      "target/scala-2.9.2/classes",
      "-verbose",
      "-Ydebug",
      "-Xplugin-require:orp-coc",
      "-Ylog:orp-coc",
      "-d",
      "target/",
      "-Xplugin",
      "src/main/resources/",
      "target/scala-2.9.1/classes",
      "-Xbootclasspath/p:target/scala-2.9.2/classes:../orp-coc-api/target/scala-2.9.2/classes",
      "-sourcepath",
      "../orp-coc-examples/src/main/scala",
      "/home/dev/workspace/promotion/orp-coc/orp-coc-plugin/../orp-coc-examples/src/main/scala/orp/coc/examples/family/family.scala").toArray
   scala.tools.nsc.Main.main(args)
  }

  /** Uses the arguments given to the application. */
  private def useArgs(args: Array[String]) {
    /** Returns an array with all the arguments, so that:
     * - a last argument written in braces, {dir}, is replaced by
     *   all the scala source files found recursively in dir;
     * - the output directory given with -d is created beforehand.
     */
    def createArgs(): Array[String] = {
      /** Makes a new list of arguments as presently known. */
      val list: ListBuffer[String] = new ListBuffer()
      /* Creates the output directory */
      val outputIndex = args.indexOf("-d")
      // The bound check keeps a trailing "-d" with no value from indexing past the end; no
      // directory is made then.
      if (outputIndex >= 0 && outputIndex + 1 < args.size) {
        val output = args(outputIndex + 1)
        new java.io.File(output).mkdirs
      }
      for (arg <- args) {
        // Only an argument whose first occurrence is the last position gets brace handling; if the
        // same value also appears earlier, it is passed through unchanged.
        if (args.indexOf(arg) == args.size - 1) {
          list ++= (arg match {
            /* an argument in braces names a directory of sources */
            case dir if dir.matches("\\{.*\\}") =>
              /* get the directory path, without brackets */
              val files: ListBuffer[File] = new ListBuffer()
              /* checkFile: adds f to *files* if it is a scala source file,
               * otherwise recurses into it if it is a directory
               */
              def checkFile(f: File) {
                // A directory whose name ends in ".scala" is searched, not added, because isFile
                // is checked first.
                if (f.isFile && f.getAbsolutePath().endsWith(".scala")) {
                  files += f
                } else if (f.isDirectory()) {
                  for (file <- f.listFiles()) {
                    checkFile(file)
                  }
                }
              }

              // Takes the text between the first "{" and the last "}", so "{src/main}" becomes
              // "src/main".
              val path = arg.substring(arg.indexOf("{") + 1, arg.lastIndexOf("}"))
              val root: File = new File(path)
              println("root : " + root)
              // The path must name an existing directory, since listFiles returns null otherwise.
              for (f <- root.listFiles()) {
                checkFile(f)
              }
              files.map(file => file.getAbsolutePath())
            case _ =>
              List(arg)
          })
        } else {
          list += arg
        }
      }
      /* Formats back into an array */
      list.toArray
    }

    val newArgs = createArgs()
    println("Launching Scala Compiler with:\n" + newArgs.mkString(" "))
    scala.tools.nsc.Main.main(newArgs)
  }
}
