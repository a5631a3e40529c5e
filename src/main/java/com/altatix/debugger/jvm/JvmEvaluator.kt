package com.altatix.debugger.jvm

import com.altatix.debugger.eval.EvaluationException
import com.altatix.debugger.eval.Expr
import com.sun.jdi.AbsentInformationException
import com.sun.jdi.ArrayReference
import com.sun.jdi.BooleanValue
import com.sun.jdi.ByteValue
import com.sun.jdi.CharValue
import com.sun.jdi.ClassNotLoadedException
import com.sun.jdi.ClassType
import com.sun.jdi.DoubleValue
import com.sun.jdi.FloatValue
import com.sun.jdi.IncompatibleThreadStateException
import com.sun.jdi.IntegerValue
import com.sun.jdi.InvalidTypeException
import com.sun.jdi.InvocationException
import com.sun.jdi.LongValue
import com.sun.jdi.Method
import com.sun.jdi.ObjectReference
import com.sun.jdi.PrimitiveValue
import com.sun.jdi.ReferenceType
import com.sun.jdi.ShortValue
import com.sun.jdi.StackFrame
import com.sun.jdi.StringReference
import com.sun.jdi.ThreadReference
import com.sun.jdi.Value
import com.sun.jdi.VirtualMachine

/**
 * Evaluates an [Expr] in the program stopped at a breakpoint.
 *
 * Everything is read from the program. A name is a variable when the frame knows it, then a field
 * of `this`, then a getter of `this`, then a static field of the method's class. A `getX` is
 * reached as `.x`.
 *
 * `==` calls `equals` on objects; `===` compares the objects themselves.
 */
class JvmEvaluator(
    private val vm: VirtualMachine,
    private val thread: ThreadReference,
    private val frameIndex: Int,
) {
  /** Strings this evaluation made in the program, kept from its collector until it ends. */
  private val made = ArrayList<StringReference>()

  /** The value, or an [EvaluationException] that says in words what failed. */
  fun evaluate(expr: Expr): Value? =
      try {
        // The value stays kept: the caller still reads it, or stores it in the program.
        eval(expr).also { value -> made.removeAll { it == value } }
      } catch (failed: EvaluationException) {
        throw failed
      } catch (thrown: InvocationException) {
        val exception = thrown.exception()
        val message =
            (exception.referenceType().fieldByName("detailMessage")?.let { exception.getValue(it) } as?
                    StringReference)
                ?.value()
        val type = exception.referenceType().name().simple
        throw EvaluationException(
            "It threw $type${if (message != null) ": $message" else ""}.",
        )
      } catch (e: IncompatibleThreadStateException) {
        throw EvaluationException(
            "This thread is not stopped at a breakpoint or a step, so nothing can be called on it.",
        )
      } catch (e: AbsentInformationException) {
        throw EvaluationException(
            "This code was compiled without its variables' names (javac -g), so they cannot be read.",
        )
      } catch (failed: InvalidTypeException) {
        throw EvaluationException("A value is not of the type the call takes: ${failed.message ?: "wrong type"}.")
      } catch (e: ClassNotLoadedException) {
        throw EvaluationException("A type the call needs is not loaded in the program yet.")
      } finally {
        // Given back, so a condition checked at every hit leaves no strings behind.
        made.forEach { runCatching { it.enableCollection() } }
        made.clear()
      }

  /**
   * The value as one of the named type: unboxed when a primitive is wanted, boxed when a wrapper or
   * an object is wanted.
   *
   * @throws EvaluationException when a value does not fit
   */
  fun assignable(value: Value?, typeName: String): Value? =
      try {
        val boxed = BOXES.entries.firstOrNull { it.value == typeName }?.key
        when {
          value == null ->
              if (typeName in PRIMITIVES) {
                throw EvaluationException("A $typeName cannot be null.")
              } else {
                null
              }
          typeName in PRIMITIVES ->
              number(
                  typeName,
                  (if (value is ObjectReference) value.unbox() else value)
                      ?: throw EvaluationException("A $typeName is needed."),
              )
          boxed != null && value is PrimitiveValue -> number(boxed, value).let { box(it as PrimitiveValue) }
          value is PrimitiveValue -> box(value)
          else -> value
        }
      } catch (thrown: InvocationException) {
        throw EvaluationException(
            "Boxing the value threw ${thrown.exception().referenceType().name().simple}.",
        )
      } catch (e: IncompatibleThreadStateException) {
        throw EvaluationException(
            "This thread is not stopped at a breakpoint or a step, so the value cannot be boxed on it.",
        )
      }

  /** Whether the expression is true; a boxed `Boolean` counts too. */
  fun condition(expr: Expr): Boolean =
      when (val value = evaluate(expr)) {
        is BooleanValue -> value.value()
        is ObjectReference ->
            (value.unbox() as? BooleanValue)?.value()
                ?: throw EvaluationException("The condition is not true or false.")
        else -> throw EvaluationException("The condition is not true or false.")
      }

  private val frame: StackFrame
    get() = thread.frame(frameIndex)

  private fun eval(expr: Expr): Value? =
      when (expr) {
        is Expr.Literal -> mirror(expr.value)
        is Expr.Name -> name(expr.name)
        Expr.This ->
            frame.thisObject()
                ?: throw EvaluationException("There is no `this` in a static function.")
        is Expr.Member -> {
          val target = eval(expr.target)
          when {
            target == null && expr.safe -> null
            else -> member(target ?: nullTarget(expr.name), expr.name)
          }
        }
        is Expr.Call -> call(expr)
        is Expr.Index -> index(eval(expr.target) ?: nullTarget("[]"), eval(expr.index))
        is Expr.Unary -> unary(expr.operator, eval(expr.operand))
        is Expr.Binary -> binary(expr)
        is Expr.NotNull ->
            eval(expr.operand) ?: throw EvaluationException("The value is null.")
        is Expr.Elvis -> eval(expr.left) ?: eval(expr.right)
        is Expr.Conditional -> if (truth(eval(expr.condition))) eval(expr.then) else eval(expr.otherwise)
        is Expr.Template ->
            mirror(expr.parts.joinToString("") { stringOf(eval(it)) })
      }

  private fun nullTarget(name: String): Nothing =
      throw EvaluationException("The value before `$name` is null.")

  private fun name(name: String): Value? {
    val frame = frame
    // Code compiled without its variables' names still has fields, getters and statics to try.
    val variable =
        try {
          frame.visibleVariableByName(name)
        } catch (e: AbsentInformationException) {
          null
        }
    variable?.let {
      return frame.getValue(it)
    }
    frame.thisObject()?.let { receiver ->
      receiver.referenceType().fieldByName(name)?.let {
        return receiver.getValue(it)
      }
      receiver.referenceType().fieldByName("\$$name")?.let {
        return receiver.getValue(it)
      }
      getter(receiver.referenceType(), name)?.let {
        return receiver.invokeMethod(thread, it, emptyList(), ObjectReference.INVOKE_SINGLE_THREADED)
      }
    }
    val inTheClass = frame.location().declaringType()
    inTheClass.fieldByName(name)?.let {
      if (it.isStatic) return inTheClass.getValue(it)
    }
    throw EvaluationException("Nothing called `$name` is in scope here.")
  }

  private fun member(target: Value, name: String): Value? {
    if (target is ArrayReference && (name == "size" || name == "length")) {
      return vm.mirrorOf(target.length())
    }
    if (target !is ObjectReference) {
      throw EvaluationException("`$name` is asked of a ${target.type().name()}, which has no members.")
    }
    target.referenceType().fieldByName(name)?.let {
      return if (it.isStatic) target.referenceType().getValue(it) else target.getValue(it)
    }
    val method =
        getter(target.referenceType(), name)
            ?: target.referenceType().methodsByName(name).firstOrNull {
              it.argumentTypeNames().isEmpty() && !it.isStatic
            }
            ?: throw EvaluationException(
                "A ${target.referenceType().name().simple} has no `$name`.",
            )
    return target.invokeMethod(thread, method, emptyList(), ObjectReference.INVOKE_SINGLE_THREADED)
  }

  private fun getter(type: ReferenceType, name: String): Method? {
    val capitalised = name.replaceFirstChar { it.uppercaseChar() }
    return listOf("get$capitalised", "is$capitalised", if (name.startsWith("is")) name else null)
        .filterNotNull()
        .asSequence()
        .firstNotNullOfOrNull { wanted ->
          type.methodsByName(wanted).firstOrNull {
            it.argumentTypeNames().isEmpty() && !it.isStatic
          }
        }
  }

  private fun call(call: Expr.Call): Value? {
    val args = call.args.map(::eval)
    val receiverExpr = call.target
    if (receiverExpr == null) {
      // A call with no receiver is a function of `this`, else a static one of this class.
      frame.thisObject()?.let { receiver ->
        val method = choose(receiver.referenceType(), call.name, args, false)
        if (method != null) {
          return receiver.invokeMethod(thread, method, fit(method, args), ObjectReference.INVOKE_SINGLE_THREADED)
        }
      }
      val here =
          frame.location().declaringType() as? ClassType
              ?: throw EvaluationException("There is no function `${call.name}` here.")
      val method =
          choose(here, call.name, args, true)
              ?: throw EvaluationException("There is no function `${call.name}` taking ${args.size} here.")
      return here.invokeMethod(
          thread, method, fit(method, args), ClassType.INVOKE_SINGLE_THREADED,
      )
    }
    val target = eval(receiverExpr)
    if (target == null) {
      if (call.safe) return null
      nullTarget(call.name)
    }
    if (target !is ObjectReference) {
      throw EvaluationException(
          "`${call.name}` is called on a ${target.type().name()}, which has no functions.",
      )
    }
    val method =
        choose(target.referenceType(), call.name, args, false)
            ?: throw EvaluationException(
                "A ${target.referenceType().name().simple} has no `${call.name}` taking ${args.size}.",
            )
    return target.invokeMethod(thread, method, fit(method, args), ObjectReference.INVOKE_SINGLE_THREADED)
  }

  private fun choose(
      type: ReferenceType,
      name: String,
      args: List<Value?>,
      wantStatic: Boolean,
  ): Method? {
    val candidates = type.methodsByName(name).filter {
      it.argumentTypeNames().size == args.size && it.isStatic == wantStatic
    }
    return candidates.firstOrNull { method ->
      method.argumentTypeNames().zip(args).all { (declared, value) -> fits(declared, value) }
    } ?: candidates.firstOrNull()
  }

  private fun fits(declared: String, value: Value?): Boolean =
      when {
        value == null -> declared !in PRIMITIVES
        value is PrimitiveValue ->
            declared == value.type().name() ||
                declared == BOXES[value.type().name()] ||
                declared == "java.lang.Object"
        else -> declared !in PRIMITIVES || BOXES[declared] == value.type().name()
      }

  private fun fit(method: Method, args: List<Value?>): List<Value?> =
      method.argumentTypeNames().zip(args).map { (declared, value) ->
        when {
          value == null -> null
          declared in PRIMITIVES ->
              number(
                  declared,
                  (if (value is ObjectReference) value.unbox() else value)
                      ?: throw EvaluationException("A $declared is needed, not null."),
              )
          value is PrimitiveValue -> box(value)
          else -> value
        }
      }

  private fun index(target: Value, index: Value?): Value? {
    if (target is ArrayReference) {
      val at = (index.primitive() as? Number)?.toInt()
          ?: throw EvaluationException("An array is indexed by a number.")
      if (at !in 0 until target.length()) {
        throw EvaluationException("Index $at is outside the array's ${target.length()} elements.")
      }
      return target.getValue(at)
    }
    if (target !is ObjectReference) {
      throw EvaluationException("A ${target.type().name()} cannot be indexed.")
    }
    val method =
        choose(target.referenceType(), "get", listOf(index), false)
            ?: throw EvaluationException("A ${target.referenceType().name().simple} cannot be indexed.")
    return target.invokeMethod(thread, method, fit(method, listOf(index)), ObjectReference.INVOKE_SINGLE_THREADED)
  }

  private fun unary(operator: String, value: Value?): Value? =
      when (operator) {
        "!" -> vm.mirrorOf(!truth(value))
        "-" ->
            when (val number = value.primitive()) {
              is Double, is Float -> mirror(-number.toDouble())
              is Long -> mirror(-number)
              is Number -> mirror(-number.toInt())
              else -> throw EvaluationException("`-` needs a number.")
            }
        else -> value
      }

  private fun binary(binary: Expr.Binary): Value? {
    if (binary.operator == "&&") {
      return vm.mirrorOf(truth(eval(binary.left)) && truth(eval(binary.right)))
    }
    if (binary.operator == "||") {
      return vm.mirrorOf(truth(eval(binary.left)) || truth(eval(binary.right)))
    }
    val left = eval(binary.left)
    val right = eval(binary.right)
    return when (binary.operator) {
      "==" -> vm.mirrorOf(same(left, right, binary.equals))
      "!=" -> vm.mirrorOf(!same(left, right, binary.equals))
      "<", ">", "<=", ">=" -> vm.mirrorOf(compare(binary.operator, left, right))
      "+" ->
          if (left is StringReference || right is StringReference) {
            mirror(stringOf(left) + stringOf(right))
          } else {
            arithmetic("+", left, right)
          }
      "-", "*", "/", "%" -> arithmetic(binary.operator, left, right)
      else -> throw EvaluationException("`${binary.operator}` is not evaluated here.")
    }
  }

  private fun same(a: Value?, b: Value?, kind: Expr.EqualsKind): Boolean {
    if (a == null || b == null) return a == null && b == null
    // `===` on two objects compares the objects before any box is opened: two boxes of 1000 differ.
    if (kind == Expr.EqualsKind.IDENTITY && a is ObjectReference && b is ObjectReference) return a == b
    val left = a.primitive()
    val right = b.primitive()
    if (left is Number && right is Number) {
      return if (left is Double || left is Float || right is Double || right is Float) {
        left.toDouble() == right.toDouble()
      } else {
        left.toLong() == right.toLong()
      }
    }
    if (left != null && right != null && (a is PrimitiveValue || b is PrimitiveValue)) {
      return left == right
    }
    // `===` compares the objects themselves; `==` calls `equals`.
    if (kind == Expr.EqualsKind.IDENTITY) return a == b
    if (a is StringReference && b is StringReference) return a.value() == b.value()
    if (a is ObjectReference) {
      val equals =
          a.referenceType()
              .methodsByName("equals", "(Ljava/lang/Object;)Z")
              .firstOrNull() ?: return a == b
      return (a.invokeMethod(thread, equals, listOf(b), ObjectReference.INVOKE_SINGLE_THREADED)
              as BooleanValue)
          .value()
    }
    return false
  }

  private fun compare(operator: String, a: Value?, b: Value?): Boolean {
    val order: Int =
        if (a is StringReference && b is StringReference) {
          a.value().compareTo(b.value())
        } else {
          val left =
              a.primitive() as? Number
                  ?: throw EvaluationException("`$operator` compares numbers or strings.")
          val right =
              b.primitive() as? Number
                  ?: throw EvaluationException("`$operator` compares numbers or strings.")
          left.toDouble().compareTo(right.toDouble())
        }
    return when (operator) {
      "<" -> order < 0
      ">" -> order > 0
      "<=" -> order <= 0
      else -> order >= 0
    }
  }

  private fun arithmetic(operator: String, a: Value?, b: Value?): Value {
    val left = a.primitive() as? Number
        ?: throw EvaluationException("`$operator` needs numbers.")
    val right = b.primitive() as? Number
        ?: throw EvaluationException("`$operator` needs numbers.")
    if (left is Double || left is Float || right is Double || right is Float) {
      val x = left.toDouble()
      val y = right.toDouble()
      return mirror(
          when (operator) {
            "+" -> x + y
            "-" -> x - y
            "*" -> x * y
            "/" -> x / y
            else -> x % y
          },
      )!!
    } else {
      val x = left.toLong()
      val y = right.toLong()
      if ((operator == "/" || operator == "%") && y == 0L) {
        throw EvaluationException("Division by zero.")
      }
      val result =
          when (operator) {
            "+" -> x + y
            "-" -> x - y
            "*" -> x * y
            "/" -> x / y
            else -> x % y
          }
      return if (left is Long || right is Long) vm.mirrorOf(result) else vm.mirrorOf(result.toInt())
    }
  }

  private fun truth(value: Value?): Boolean =
      value.primitive() as? Boolean
          ?: throw EvaluationException("A condition is true or false, not ${stringOf(value)}.")

  private fun Value?.primitive(): Any? =
      when (this) {
        is BooleanValue -> value()
        is IntegerValue -> value()
        is LongValue -> value()
        is DoubleValue -> value()
        is FloatValue -> value()
        is ShortValue -> value().toInt()
        is ByteValue -> value().toInt()
        is CharValue -> value()
        is ObjectReference -> unbox()?.primitive()
        else -> null
      }

  private fun ObjectReference.unbox(): Value? {
    if (referenceType().name() !in BOXES.values) return null
    val field = referenceType().fieldByName("value") ?: return null
    return getValue(field)
  }

  private fun box(value: PrimitiveValue): Value {
    val name = BOXES[value.type().name()] ?: return value
    val type = vm.classesByName(name).firstOrNull() as? ClassType ?: return value
    val valueOf =
        type.methodsByName("valueOf").firstOrNull {
          it.argumentTypeNames() == listOf(value.type().name())
        } ?: return value
    return type.invokeMethod(thread, valueOf, listOf(value), ClassType.INVOKE_SINGLE_THREADED)
  }

  private fun number(type: String, value: Value): Value {
    val raw = value.primitive() ?: throw EvaluationException("A $type is needed.")
    val number = raw as? Number
    fun wrong(): Nothing = throw EvaluationException("A $type is needed.")
    return when (type) {
      "int" -> vm.mirrorOf(number?.toInt() ?: wrong())
      "long" -> vm.mirrorOf(number?.toLong() ?: wrong())
      "double" -> vm.mirrorOf(number?.toDouble() ?: wrong())
      "float" -> vm.mirrorOf(number?.toFloat() ?: wrong())
      "short" -> vm.mirrorOf(number?.toShort() ?: wrong())
      "byte" -> vm.mirrorOf(number?.toByte() ?: wrong())
      "char" -> vm.mirrorOf(raw as? Char ?: wrong())
      "boolean" -> vm.mirrorOf(raw as? Boolean ?: wrong())
      else -> value
    }
  }

  private fun mirror(value: Any?): Value? =
      when (value) {
        null -> null
        is Int -> vm.mirrorOf(value)
        is Long -> vm.mirrorOf(value)
        is Double -> vm.mirrorOf(value)
        is Float -> vm.mirrorOf(value)
        is Boolean -> vm.mirrorOf(value)
        is Char -> vm.mirrorOf(value)
        is String -> vm.mirrorOf(value).also { it.disableCollection(); made.add(it) }
        else -> throw EvaluationException("$value cannot be given to the program.")
      }

  /** The value as text: a string as itself, a primitive or box as its value, anything else by `toString`. */
  private fun stringOf(value: Value?): String =
      when (value) {
        null -> "null"
        is StringReference -> value.value()
        is PrimitiveValue -> value.primitive().toString()
        is ObjectReference ->
            value.unbox()?.let { stringOf(it) }
                ?: (value.referenceType().methodsByName("toString", "()Ljava/lang/String;").firstOrNull()
                        ?.let { (value.invokeMethod(thread, it, emptyList(), ObjectReference.INVOKE_SINGLE_THREADED) as? StringReference)?.value() }
                        ?: value.toString())
        else -> value.toString()
      }

  private val String.simple: String
    get() = substringAfterLast('.')

  private companion object {
    val BOXES =
        mapOf(
            "int" to "java.lang.Integer",
            "long" to "java.lang.Long",
            "double" to "java.lang.Double",
            "float" to "java.lang.Float",
            "short" to "java.lang.Short",
            "byte" to "java.lang.Byte",
            "boolean" to "java.lang.Boolean",
            "char" to "java.lang.Character",
        )
    val PRIMITIVES = BOXES.keys
  }
}
