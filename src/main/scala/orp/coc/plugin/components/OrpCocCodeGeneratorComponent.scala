/*
 * Rewrites each class body after its nested trees are transformed, replacing fields that carry an
 * annotation whose type name ends in "any" or "option" with generated members. An "any" field
 * becomes a container field built from the annotation's type argument, plus a getter that returns
 * the container's toList; when the field is a var, methods to add, remove and replace elements are
 * generated too. An "option" field is kept and gets synthetic += and -= methods that link or
 * unlink one reference. All other body members pass through in their original order.
 */
package orp.coc.plugin.components

import scala.tools.nsc
import nsc.Global
import nsc.plugins.PluginComponent
import nsc.transform.Transform
import nsc.transform.TypingTransformers
import nsc.symtab.Flags._

class OrpCocCodeGeneratorComponent(val global: Global,
  override val runsAfter: List[String],
  override val phaseName: String,
  override val runsRightAfter: Option[String] = None)
  extends PluginComponent
  with OrpCocComponentTrait
  with Transform
  with TypingTransformers {

  import global.{ stringToTypeName => _, _ }

  override protected def newTransformer(unit: CompilationUnit) = new TypingTransformer(unit) with OrpAstUtil {

    import CODE._

    override def transform(tree: Tree): Tree = {
      // Children are transformed first, so nested templates are rewritten before the template that
      // encloses them.
      super.transform(tree) match {
        case template @ Template(parents, self, body) => treeCopy.Template(template, parents, self, generateBody(body))
        case x => x
      }
    }

    /**generate the new body*/
    private def generateBody(body: List[Tree]) = {
      // Appending during the fold keeps the original member order, while one field may expand into
      // several trees.
      body.foldLeft[List[Tree]](Nil) {
        (body, tree) =>
          tree match {
            case valDef: ValDef => { body ++ doTransformValDef(valDef) }
            case _ => body :+ tree
          }
      }
    }

    private def doTransformValDef(valDef: ValDef): List[Tree] = {
      // Only annotations written as `new T(args)` are matched, and T is matched by the suffix of
      // its printed name.
      val annosAndArgs: List[(String, Apply, List[Tree])] = valDef.mods.annotations collect { case anno @ Apply(Select(New(tpt), _), args) => Tuple3(tpt.toString(), anno, args) }
      val anyArgs = annosAndArgs find (_._1 endsWith "any")
      val optionArgs = annosAndArgs find (_._1 endsWith "option")
      // The error is only reported; processing goes on, and the "any" form wins because it is
      // checked first.
      if (anyArgs.isDefined && optionArgs.isDefined) error("valDef is defined with @any and @option : " + valDef.pos);
      if (anyArgs.isDefined) {
        transformAnyValDef(valDef, anyArgs.get._2, anyArgs.get._3);
      } else if (optionArgs.isDefined) {
        transformOptionValDef(valDef, optionArgs.get._2, optionArgs.get._3);
      } else {
        List(valDef);
      }
    }

    private def transformAnyValDef(valDef: ValDef, anno: Apply, anyArgs: List[Tree]): List[Tree] = {
      // The first argument of the form f[T] supplies T as the container type; any further type
      // arguments are ignored.
      val annoOpt = anyArgs collectFirst { case TypeApply(fun, arg :: xs) => arg }
      // The first type argument becomes the container type; without one the error is reported
      // and the field is kept as it is.
      val arg = annoOpt getOrElse { error("valDef is defined with @any and no container type : " + valDef.pos); return List(valDef) }
      val rhs =
        // With no initializer the container is `new T`; with initializer e it becomes `new T :+
        // e`.
        if (EmptyTree == valDef.rhs)
          CODE.NEW(arg)
        else
          CODE.fn(CODE.NEW(arg), "$colon$plus", valDef.rhs)

      val nameContainer = valDef.name.append("Container")
      // the container field itself is never reassigned
      val containerDef = treeCopy.ValDef(valDef, valDef.mods &~ MUTABLE, nameContainer, arg, rhs);
      log("generate the aux methods for " + valDef.name)
      // The getter takes the field's own name, so callers read `this.aContainer.toList`; the
      // result type is inferred, and the annotation moves onto the getter.
      val auxGetterDef = DefDef(NoMods, valDef.name, Nil, Nil, TypeTree(), Select(This("".toTypeName), nameContainer) DOT "toList")
      val auxGetter = treeCopy.DefDef(
        auxGetterDef,
        auxGetterDef.mods.withAnnotations(List(anno)), auxGetterDef.name, auxGetterDef.tparams, auxGetterDef.vparamss, auxGetterDef.tpt, auxGetterDef.rhs)
      // Only vars get mutators: a_+= and a_-= take one element, and a_= takes a TraversableOnce of
      // elements.
      if (valDef.mods.isMutable) {
        val addSetter = generateUpdateMethod(anno, nameContainer, valDef.name.append("_$plus$eq"), "$plus$eq", valDef.pos, valDef.tpt, false, CODE.UNIT);
        val subSetter = generateUpdateMethod(anno, nameContainer, valDef.name.append("_$minus$eq"), "$minus$eq", valDef.pos, valDef.tpt, false, CODE.UNIT);
        val iterableType = createTraversableOnce(valDef.tpt);
        // For a_=, a null argument clears the container, and a non-null one clears it first and
        // then appends with ++=.
        val listSetter = generateUpdateMethod(anno, nameContainer, valDef.name.append("_$eq"), "$plus$plus$eq", valDef.pos, iterableType, true, CODE.BLOCK(clearContainer(nameContainer), CODE.UNIT));
        List(containerDef, auxGetter, addSetter, subSetter, listSetter);
      } else {
        List(containerDef, auxGetter);
      }
    }

    private def createTraversableOnce(tpt: Tree) = {
      AppliedTypeTree(
        Ident("scala").DOT("collection").DOT("TraversableOnce".toTypeName),
        List(tpt))
    }

    private def transformOptionValDef(valDef: ValDef, anno: Apply, optionArgs: List[Tree]) = {
      val rhsPlus = {
        // Every generated setter names its single parameter x, so these Idents refer to that
        // parameter.
        val parameterNeqNull = CODE.NULL ANY_!= Ident("x");
        val fieldNeqNull = CODE.NULL ANY_!= Ident(valDef.name);
        val fieldSetToParameter = Ident(valDef.name) === Ident("x");
        val msg = CODE.fn(CODE.LIT(valDef.name.toString), "$plus", CODE.LIT(" is already related to an object"));
        val throwEx = Throw(rootMirror.getRequiredClass(classOf[IllegalArgumentException].getName).tpe, msg);
        // Example: if the field is null and x is b, the field becomes b; if the field is b and x
        // is c, an IllegalArgumentException is thrown; a null x always assigns.
        CODE.IF(parameterNeqNull AND fieldNeqNull) THEN throwEx ELSE fieldSetToParameter;
      }
      // The -= method ignores its argument and always unlinks by setting the field to null.
      val rhsMinus = Ident(valDef.name) === CODE.NULL
      val setterPlus = createDefDef(valDef.pos, anno, valDef.name.append("_$plus$eq"), valDef.tpt, rhsPlus)
      val setterMinus = createDefDef(valDef.pos, anno, valDef.name.append("_$minus$eq"), valDef.tpt, rhsMinus)
      valDef :: setterPlus :: setterMinus :: Nil;
    }

    private def createDefDef(pos: Position, anno: Tree, methodName: Name, parameterType: Tree, rhs: Tree) = {
      val setterParams = List(setterParam(pos, "x", parameterType, anno))
      val defDef = atPos(pos)(DefDef(NoMods, methodName.toTermName, Nil, List(Nil), TypeTree(), rhs))
      // The empty parameter list from the DefDef is replaced by the single synthetic parameter x.
      treeCopy.DefDef(defDef, defDef.mods | SYNTHETIC withPosition (SYNTHETIC, pos), defDef.name, defDef.tparams, List(setterParams), defDef.tpt, defDef.rhs)
    }

    private def setterParam(pos: Position, name: String, tpt: Tree, anno: Tree) = {
      val aVal = ValDef(NoMods, stringToTermName(name), TypeTree(), EmptyTree)
      treeCopy.ValDef(aVal, aVal.mods | SYNTHETIC | PARAM, aVal.name, tpt, aVal.rhs)
    }

    //generate:  `def aName_+=(x:Int) = if (x != null) { this.aNameContainer.+=(x); () } else codeIfNull`
    private def generateUpdateMethod(anno: Tree, nameContainer: Name, name: Name, nameOperation: Name, pos: Position, parameterType: Tree, clear: Boolean, codeIfNull: Tree): Tree = {
      val statements = {
        // A trailing unit makes the block's value Unit; when clear is set, the clear call is put
        // in front.
        val rhs = (This("".toTypeName) DOT nameContainer).DOT(nameOperation).apply(Ident("x")) :: CODE.UNIT :: Nil;
        if (clear) clearContainer(nameContainer) :: rhs else rhs;
      }
      val rhs = CODE.IF(Ident("x") ANY_!= CODE.NULL) THEN {
        // init becomes the block's statements and last becomes its result expression.
        Block(statements.init, statements.last);
      } ELSE codeIfNull;
      createDefDef(pos, anno, name, parameterType, rhs);
    }

    private def clearContainer(nameContainer: Name) =
      (This("".toTypeName) DOT nameContainer).DOT("clear")()
  }
}
