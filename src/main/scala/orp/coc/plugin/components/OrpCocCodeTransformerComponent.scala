/*
 * Rewrites typed trees in a compiler plugin phase. Selections on qualifiers where isOption holds
 * become null-guarded if expressions. Member access on @any values that the container type itself
 * lacks becomes a flatMap or map over a one-parameter lambda. The elementToList and
 * iterableToFirstElement conversions applied to @any values are removed. Each node's children are
 * transformed first, then postTransform rewrites the node and every new tree is retyped through
 * localTyper.
 */
package orp.coc.plugin.components

import scala.tools.nsc.Global
import scala.tools.nsc.plugins.PluginComponent
import scala.tools.nsc.transform.Transform
import scala.tools.nsc.transform.TypingTransformers

class OrpCocCodeTransformerComponent(
  val global:Global,
  override val runsAfter:List[String],
  override val phaseName:String,
  override val runsRightAfter:Option[String] = None)
extends PluginComponent
   with OrpCocComponentTrait
   with Transform
   with TypingTransformers
{
  import global.{ stringToTypeName => _, _ }
  import Typer._
  import CODE._
  
  /**
   * A new typing transformer is built for each compilation unit, so localTyper types trees in that
   * unit's context.
   */
  override protected def newTransformer( unit:CompilationUnit ) = 
    new TypingTransformer( unit ) with OrpAstUtil {
      
      override def transform( oldTree:Tree ):Tree = {
        // Subtrees are rewritten first, so postTransform always sees already transformed children;
        // in a.b.c the inner a.b is handled before the outer selection.
        val tree = super.transform( oldTree )
        
        try {
          postTransform( tree )
        }
        catch {
          // The pattern has no type, so any throwable is caught, printed, and turned into a
          // compiler abort that reports the tree's position.
          case ex =>
            ex.printStackTrace
            global.abort( "error during code generating @ "+tree.pos+"\n"+ex )
        }
      }
      
      
      private def postTransform( tree:Tree ) = {
        
        tree match {
          
          ////
          // transform option selection with a 'if'
          ////
          
          case select @ Select( qualifier, name ) if isOption( qualifier ) =>
            val nullCheck = qualifier ANY_!= NULL
            val elsePart =
              // For a primitive selection the null branch is cast to the selection's type, so that
              // both branches of the if share that type.
              if( isPrimitive( select ) )
                (NULL AS select.tpe)
              else
                NULL:Tree
            // treeCopy keeps the original selection's position and attributes in the then branch.
            val ifTree = IF( nullCheck ) THEN( treeCopy.Select( select, qualifier, name ) ) ELSE elsePart  
            
            val resultTree = qualifier match {
              
              // handle the case where the option access is in a if
              case If( condition, _, elseBlock ) if isOption( qualifier ) =>
                // When the qualifier is itself an if, its condition and original else branch are
                // kept, and the guarded access becomes the then branch.
                IF( condition ) THEN ifTree ELSE elseBlock
              
              case _ => ifTree
            }
            
            // The synthesized IF and NULL trees have no types yet, so the result must be retyped
            // before it replaces the original.
            localTyper typed resultTree
          
          ////
          // transform select on @any into a flatMap/map
          ////
          
            // match select@Select( any, nameOnAny )
          case select @ Select( anyQualifier, nameOnAny )
              // Only parameterless members that the container type lacks are rewritten, so the
              // container's own members are left alone.
              if isAny( anyQualifier ) && select.symbol.paramss.isEmpty && anyQualifier.tpe.member( nameOnAny ) == NoSymbol =>
              
            log( "select on @any : "+select )
            
            transformToMap( anyQualifier, select, nameOnAny, Nil )
            
          
          ////
          // transform apply on @any into a flatMap/map
          ////
            
            // match apply@Apply( fun, args )
          case apply @ Apply( fun, args ) =>
            
            fun match {
              
              ////
              // handle special implicit conversion for @any
              ////
              
              // match Apply( implicitConversion, List( toBeConverted ) )
              case TypeApply( Select( _, name ) , _ )  if args.size == 1 =>
                
                val toBeConverted = args.head
                
                if( name.toString == "elementToList" && isAny( toBeConverted ) ) {
                  log( "remove implicit conversion 'elementToList' : "+apply )
                  localTyper typed toBeConverted
                }
                else toBeConverted match {
                  
                  case sel @ Select( any, _ ) if name.toString == "elementToList" && isAny( any ) =>
                    log( "remove implicit conversion 'elementToList' : "+apply )
                    localTyper typed sel
                  
                  case _ => 
                    if( name.toString == "iterableToFirstElement" && isAny( toBeConverted ) ) {
                      log( "remove implicit conversion 'iterableToFirstElement' : "+apply )
                      localTyper typed toBeConverted
                    }
                    else {
                      // the normal case
                      apply
                    }
                }
                
              // match select@Select( any, nameOnAny )
              case select @ Select( anyQualifier, nameOnAny )
                  // Unlike the plain select case, this case has no paramss check, because it
                  // handles calls that take arguments.
                  if isAny( anyQualifier ) && anyQualifier.tpe.member( nameOnAny ) == NoSymbol =>
                
                log( "apply on @any : "+apply )
                
                transformToMap( anyQualifier, select, nameOnAny, args )
              
              // the normal case
              case _ => apply
            }
            
          case _ => tree
        }
      }
      
      
      private def transformToMap( anyQualifier:Tree, selectOnAny:Select, nameOnAny:Name, args:List[Tree] ) = {
        
        // the element type is the first type argument of the @any container
        val tpe =
          anyQualifier.tpe match {
            // Only a TypeRef with at least one type argument is handled. Anything else
            // throws, and the compiler aborts.
            case typeRef:TypeRef => typeRef.args.head
          }
        
        val mapOperationName =
          // flatMap is used when the selected result is itself @any, so the nested containers are
          // flattened; otherwise map is used.
          if( isAny( selectOnAny ) ) "flatMap"
          else "map"
        
        // The lambda parameter is named x and typed with the element type; it has no right-hand
        // side.
        val parameter = localTyper typedValDef ( ValDef( NoMods, "x", TypeTree( tpe ), EmptyTree ) )
        
        val mappingBody =
          // For example, xs.name becomes xs.map(x => x.name), and xs.f(a) becomes xs.map(x =>
          // x.f(a)).
          if( args.isEmpty ) Select( Ident( "x" ), nameOnAny )
          else Apply( Ident( "x" ) DOT nameOnAny, args )
        
        val mapping = localTyper typed { new Function( List( parameter ), mappingBody ) }
          
        val map = localTyper typed ( anyQualifier DOT mapOperationName apply( mapping ) )
        
        addMultiplicityInSymbol( map.symbol, AnyInfo )
        
        map
      }
    }
  
}
