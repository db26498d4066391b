/*
 * Parses one line of calculator input by recursive descent into tSyntaxNode trees, then evaluates
 * those trees against a table of named values. Parse hands the text to GrabStatement.
 * GrabStatement tries GrabKeyword for the command words, and otherwise reads comma-separated
 * expressions down through assignment, sums, products, powers and values. Each Grab method returns
 * a tNodeCarrier whose run is the index reached, or -1 with either no node or a finished node.
 * Numbers assigned with '=' are kept in var_table as doubles, while a "static" keeps its raw text
 * there and is parsed and evaluated again on each use, with fail_safe catching a static that
 * expands into itself. Parse must run before eval(), which reads root; the one-argument
 * constructor does both in that order.
 */
package valteza.eval;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * One instance keeps var_table and previous_entry across entries, so successive Parse and eval
 * calls on it share variables, statics and the text that rep replays.
 */
public class tParseTree
{
    // constant values
    public static final int tSTRING = 1;
    public static final int tDOUBLE = 2;

   // syntax node types: -1 error, 1 number, 2 identifier, 3 operator,
   // 4 function, 5 variable, 6 static expression, 7 text

   // helper class (class-like struct) declarations
   class tVarStore
   {
      /**
       * Set to tSTRING or tDOUBLE by the constructor used; eval and lsvars read str or num
       * according to it, and the other field is left null.
       */
      int type;
      String str;
      Double num;

      tVarStore( String st ) { type = tSTRING; str = st; }
      tVarStore( Double num ) { type = tDOUBLE; this.num = num; }
   }

   /**
    * Result of every Grab method: node is what was found, and run is the index just past the
    * consumed text, counted from the start of the string that method was given, including any
    * leading whitespace it skipped.
    */
   class tNodeCarrier
   {
      tSyntaxNode node;
      /**
       * A run of -1 with a null node means no match, so callers may try another form; -1 with a
       * node means an error or, for commands, finished output that is not parsed further.
       */
      int run;

      tNodeCarrier( tSyntaxNode node, int run )
      {
         this.node = node;
         this.run = run;
      }
   }

   // variables
   Hashtable <String,tVarStore> var_table;
   /**
    * Names of statics that eval's cPARSE case is expanding at the moment; trying to add a name
    * already present signals a static that reaches itself.
    */
   HashSet <String> fail_safe;
	/**
	 * Set by Parse from its argument and copied into previous_entry at the end of Parse, after
	 * GrabKeyword may have replaced it for rep.
	 */
	String current_entry;
   /**
    * Head of the sibling chain Parse built, a single error or command-output node, or null when
    * the entry matched nothing; eval() starts from here.
    */
   tSyntaxNode root;
   /**
    * Starts as "help", so a rep before any other entry works on the text "help".
    */
   String previous_entry;

   // constructors
   tParseTree()
   {
      var_table = new Hashtable <String,tVarStore> ();
      fail_safe = new HashSet <String> ();
      root = null;
      previous_entry = "help";
   }

   /**
    * Parses st and evaluates it once, discarding the result; assignments in st take effect in
    * var_table, and a later eval() call would evaluate root again.
    */
   tParseTree( String st )
   {
      var_table = new Hashtable <String,tVarStore> ();
      fail_safe = new HashSet <String> ();
      root = null;
      previous_entry = "help";

      Parse( st );

      eval();
   }

   /**
    * Returns the index of the first character above ' ', so every character with a code of 0x20 or
    * less (space, tab, newline and other control characters) counts as whitespace; returns the
    * length when all characters are such, and 0 for null.
    */
   int CountWhiteSpaces( String st )
   {
      int st_len, i;

      if( st == null )
         return 0;

      st_len = st.length();

      for( i=0; i<st_len; i++ )
      {
         if( Character.compare(st.charAt(i), ' ') > 0 )
            break;
      }

      return i;
   }

   /**
    * Reads a run of letters, digits and underscores that does not start with a digit, after
    * leading whitespace. With filter_on, a name equal to a command word gives an error node with
    * run -1 instead; with it off, as GrabKeyword calls it, those words come back as plain
    * identifiers. Example: "  ab_1+2" gives identifier "ab_1" with run 6, stopping at the '+'.
    */
   tNodeCarrier GrabIdentifier( String st, boolean filter_on )
   {
      String[] filter = { "lsvars", "static", "rep", "help", "clean" };
      int st_len, i, last_index, j, filter_len, check;
      String iden_str;
      tNodeCarrier ret = new tNodeCarrier( null, -1 );

      if( st == null )
         return ret;

      st_len = st.length();

      if( st_len == 0 )
         return ret;

      i = CountWhiteSpaces( st );

      if( i == st_len )
         return ret;
      
      // identifiers can't start with numbers
      if(  st.charAt(i) >= '0' && st.charAt(i) <= '9' )
         return ret;

      last_index = i;

      while( i < st_len )
      {
         check = 0;

         if(  st.charAt(i) >= '0' && st.charAt(i) <= '9' )
            check = 1;

         if(  st.charAt(i) >= 'a' && st.charAt(i) <= 'z' )
            check = 1;

         if(  st.charAt(i) >= 'A' && st.charAt(i) <= 'Z' )
            check = 1;

         if(  st.charAt(i) == '_' )
            check = 1;

         if( check == 0 )
            break;

         i++;
      }

      // last_index equals i only when the first non-blank character is not an identifier
      // character, such as '(' or '+', which gives no match.
      if( last_index != i )
      {
         iden_str = st.substring( last_index, i );

         if( filter_on == true )
         {
            filter_len = filter.length;

            for( j=0; j<filter_len; j++ )
            {
               if( iden_str.equals( filter[j] ) )
               {
                  ret = new tNodeCarrier( new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: " + iden_str + " is a reserved keyword!" ), -1 );
                  return ret;
               }
            }
         }

         ret = new tNodeCarrier( new tSyntaxNode( tSyntaxNode.cIDENTIFIER, iden_str ), i );
      }

      return ret;
   }

   /**
    * Tries the value forms in a fixed order: number, function call, variable, then a parenthesised
    * code expression. Function comes before variable because both start with a name and only
    * GrabFunction also needs '(' right after it; so "sin(1)" is a call, while "sin (1)" is read as
    * variable sin with "(1)" left over as dangling text.
    */
   tNodeCarrier GrabValue( String st )
   {
      int st_len, i;
      tNodeCarrier tmp, ret = new tNodeCarrier( null, -1 );

      // A non-null node with run -1 from GrabNumber is an error, and stopping the chain here is
      // what passes that error on to the caller.
      if( (tmp = GrabNumber( st )).node != null )
         ret = tmp;
      else if( (tmp = GrabFunction( st )).node != null )
         ret = tmp;
      else if( (tmp = GrabVariable( st )).node != null )
         ret = tmp;
      else
      {
         st_len = st.length();

         // Parentheses may hold a full code expression, including an assignment, so "(x = 2) * 3"
         // parses with the assignment inside the group. Without a closing ')' ret stays no match.
         if( (i = CountWhiteSpaces( st )) != st_len && st.charAt(i) == '(' )
         {
            i++;

            tmp = GrabCodeExpression( st.substring( i, st_len ) );

            if( tmp.run < 0 )
               ret = tmp;
            else
            {
               // tmp.run counts from just after '(', so it is added to i rather than assigned.
               i += tmp.run;
               i += CountWhiteSpaces( st.substring( i, st_len ) );

               if( i != st_len && st.charAt(i) == ')' )
               {
                  i++;
                  ret = new tNodeCarrier( tmp.node, i );
               }
            }
         }
      }

      return ret;
   }

/*
   <math exp> ::= <math exp> + <term>
                | <math exp> - <term>
                | <term>
   <term> ::= <term> * <factor>
            | <term> / <factor>
            | <factor>
   <factor> ::= <value> ^ <factor>
              | <value>
   <value> ::= <number>
             | <function>
             | <variable>
             | ( <code exp> )
*/

   tNodeCarrier GrabAssignment( String st )
   {
      // Recognises name '=' expression and the compound forms name op= expression for op in + - *
      // / and the letter i, with op and '=' adjacent. A compound form is expanded into a plain
      // assignment of an operator node, so "x -= 2" builds the same tree as "x = x - 2". Anything
      // else after the name gives no match, and GrabCodeExpression then reads the text as a math
      // expression; a reserved name gives the error from GrabIdentifier.
      int st_len, i;
      char ch;
      String var_str;
      tNodeCarrier tmp, ret = new tNodeCarrier( null, -1 );
      tSyntaxNode var_node, op_node, A_node;

      tmp = GrabIdentifier( st, true );

      if( tmp.run < 0 )
         ret = tmp;
      else
      {
         var_str = tmp.node.ident;
         i = tmp.run;
         st_len = st.length();
         i += CountWhiteSpaces( st.substring( i, st_len ) );

         // A bare name with nothing after it is left to GrabMathExpression, which reads it as a
         // variable.
         if( i != st_len )
         {
            ch = st.charAt(i);

            if( ch == '=' )
            {
               i++;
            }
            else if( ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == 'i' )
            {
               i++;

               if( i == st_len || st.charAt(i) != '=' )
                  return ret;
               else
                  i++;
            }
            else
               return ret;

            // The right side is itself a code expression, so assignments nest to the right: "a = b
            // = 5" parses as a = (b = 5).
            tmp = GrabCodeExpression( st.substring( i, st_len ) );

            if( tmp.run < 0 )
               ret = tmp;
            else
            {
               i += tmp.run;

               A_node = tmp.node;
               var_node = new tSyntaxNode( tSyntaxNode.cVARIABLE, var_str );

               // For 'i' the operands are added in the opposite order to the other compound
               // operators, so its '/' node has the variable and the expression swapped relative
               // to the node "/=" builds.
               if( ch != '=' )
               {
                  if( ch == 'i' )
                  {
                     op_node = new tSyntaxNode( tSyntaxNode.cOPERATOR, '/' );
                     op_node.AddChild( A_node );
                     op_node.AddChild( var_node );
                  }
                  else
                  {
                     op_node = new tSyntaxNode( tSyntaxNode.cOPERATOR, ch );
                     op_node.AddChild( var_node );
                     op_node.AddChild( A_node );
                  }

                  A_node = op_node;
               }

               // A new variable node is built for the target rather than reusing var_node, which
               // may already be linked under the compound operator node.
               op_node = new tSyntaxNode( tSyntaxNode.cOPERATOR, '=' );
               var_node = new tSyntaxNode( tSyntaxNode.cVARIABLE, var_str );

               op_node.AddChild( var_node );
               op_node.AddChild( A_node );

               ret = new tNodeCarrier( op_node, i );
            }
         }
      }

      return ret;
   }

   /**
    * Parses a left-associative chain of terms joined by '+' or '-', each new operator node taking
    * the tree so far as its left side. For "1 - 2 - 3", the first term ends at 1, and the '-' at
    * index 2 leads to term " 2" ending at 5. The next '-' leads to " 3" ending at 9, giving
    * ((1-2)-3) with run 9. The run is last_index, the end of the last term, so trailing blanks are
    * not counted. An error or no match in a later term is returned as is, so "1 + " gives no match
    * as a whole.
    */
   tNodeCarrier GrabMathExpression( String st )
   {
      int st_len, i, last_index, op;
      tNodeCarrier A, B, ret = new tNodeCarrier( null, -1 );
      tSyntaxNode  A_node, B_node, op_node;

      ret = A = GrabTerm( st );

      if( A.run >= 0 )
      {
         A_node = op_node = A.node;

         last_index = i = A.run;

         st_len = st.length();

         i += CountWhiteSpaces( st.substring( i, st_len ) );

         // When only blanks follow the first term, ret keeps A and its run.
         if( i != st_len )
         {
            op = st.charAt(i);

            while( op == '+' || op == '-' )
            {
               i++;

               op_node = new tSyntaxNode( tSyntaxNode.cOPERATOR, op );

               B = GrabTerm( st.substring( i, st_len ) );
               B_node = B.node;

               if( B.run < 0 )
                  return B;

               i += B.run;
            
               op_node.AddChild( A_node );
               op_node.AddChild( B_node );

               last_index = i;
               i += CountWhiteSpaces( st.substring( i, st_len ) );

               if( i == st_len )
                  break;

               op = st.charAt(i);

               A_node = op_node;
            }

            // If the character after the first term is not '+' or '-', the loop never runs and
            // op_node is still A.node, so this returns the first term alone.
            ret = new tNodeCarrier( op_node, last_index );
         }
      }

      return ret;
   }

   /**
    * Same scheme as GrabMathExpression one level down: factors joined by '*' or '/',
    * left-associative, so "8 / 4 / 2" parses as (8/4)/2. Binding products here below sums is what
    * gives them higher precedence.
    */
   tNodeCarrier GrabTerm( String st )
   {
      int st_len, i, last_index;
      char op;
      tNodeCarrier A, B, ret = new tNodeCarrier( null, -1 ); 
      tSyntaxNode A_node, B_node, op_node;

      ret = A = GrabFactor( st );

      if( A.run >= 0 )
      {
         A_node = op_node = A.node;

         last_index = i = A.run;

         st_len = st.length();

         i += CountWhiteSpaces( st.substring( i, st_len ) );

         if( i != st_len )
         {
            op = st.charAt(i);

            while( op == '*' || op == '/' )
            {
               i++;

               op_node = new tSyntaxNode( tSyntaxNode.cOPERATOR, op );

               B = GrabFactor( st.substring( i, st_len ) );
               B_node = B.node;

               if( B.run < 0 )
                  return B;

               i += B.run;
            
               op_node.AddChild( A_node );
               op_node.AddChild( B_node );

               last_index = i;
               i += CountWhiteSpaces( st.substring( i, st_len ) );

               if( i == st_len )
                  break;

               op = st.charAt(i);

               A_node = op_node;
            }

            ret = new tNodeCarrier( op_node, last_index );
         }
      }

      return ret;
   }

   /**
    * Handles '^' by recursing into GrabFactor for the right side, which makes powers
    * right-associative: "2^3^2" parses as 2^(3^2). Only one value is read on the left, and a minus
    * belongs to the number literal, so "-2^2" parses as (-2)^2.
    */
   tNodeCarrier GrabFactor( String st )
   {
      int st_len, i;
      char op;
      tNodeCarrier A, B, ret = new tNodeCarrier( null, -1 );
      tSyntaxNode A_node, B_node, op_node;

      ret = A = GrabValue( st );

      if( A.run >= 0 )
      {
         A_node = A.node;

         i = A.run;

         st_len = st.length();

         i += CountWhiteSpaces( st.substring( i, st_len ) );

         if( i != st_len )
         {
            op = st.charAt(i);

            if( op == '^' )
            {
               i++;

               // ret takes B first, so an error or no match on the right of '^' is what the caller
               // gets.
               ret = B = GrabFactor( st.substring( i, st_len ) );
               B_node = B.node;

               if( B.run >= 0 )
               {
                  i += B.run;
                  op_node = new tSyntaxNode( tSyntaxNode.cOPERATOR, op );
                  op_node.AddChild( A_node );
                  op_node.AddChild( B_node );
                  ret = new tNodeCarrier( op_node, i );
               }
            }
         }
      }

      return ret;
   }

   /**
    * Handles the five command words at the start of an entry. Any other first word leaves ret as
    * no match, so GrabStatement parses an expression instead. Command output is a cMISC node (or
    * cERROR on error) with run -1, so Parse returns it without further checks. Only "rep" returns a
    * real run.
    */
   tNodeCarrier GrabKeyword( String st )
   {
      int st_len, i;
      String keyword;
      tNodeCarrier ret = new tNodeCarrier( null, -1 ), test;
      tSyntaxNode tmp;

      // Filter off, so the command words themselves come back as identifiers to compare against.
      test = GrabIdentifier( st, false );

      // Leading text that is not a name, such as a number or '(', gives the null-node carrier,
      // which GrabStatement treats as not a command.
      if( test.run < 0 )
         ret = test;
      else
      {
         keyword = test.node.ident;
         i = test.run;
         st_len = st.length();

         if( keyword.equals( "lsvars" ) )
         {
            // lsvars must stand alone; any further non-blank text is reported as an error instead
            // of being parsed.
            i += CountWhiteSpaces( st.substring( i, st_len ) );

            if( i != st_len )
            {
               tmp = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: \"lsvars\" is a reserved keyword!" );
               ret = new tNodeCarrier( tmp, -1 );
            }
            else
            {
               String ident, msg = "";
               tVarStore var;
               Enumeration <String> e = var_table.keys();

               // Hashtable enumeration order is unspecified, so the listing need not follow
               // creation order; statics print their stored text and numbers print via
               // Double.toString, each after the name padded to ten columns.
               while( e.hasMoreElements() )
               {
                  ident = e.nextElement();
                  var = var_table.get( ident );

                  if( var.type == tDOUBLE )
                     msg += String.format("%-10s", ident ) + Double.toString( var.num ) + '\n';
                  else
                     msg += String.format("%-10s", ident ) + var.str + '\n';
               }

               tmp = new tSyntaxNode( tSyntaxNode.cMISC, msg );
               ret = new tNodeCarrier( tmp, -1 );
            }
         }
         else if( keyword.equals( "static" ) )
         {
            String var_ident;
            String error_msg = "";
            // The usage message is built first and returned by every early exit below.
            error_msg += "ERROR: keyword \"static\" : syntax error!\n";
            error_msg += "USAGE: \"static\" [identifier] '=' [expression]\n";
            error_msg += "EXAMPLE: static myexp = (3+y)*x\n";
            error_msg += "NOTE: 'x' and 'y' should be initialized before executing 'myexp'";

            ret = new tNodeCarrier( new tSyntaxNode( tSyntaxNode.cERROR, error_msg ), -1 );

            // The name is checked against the reserved words, so "static help = 1" gives the usage
            // message.
            test = GrabIdentifier( st.substring( i, st_len ), true );

            if( test.run < 0 )
               return ret;

            i += test.run;
            var_ident = test.node.ident;

            i += CountWhiteSpaces( st.substring( i, st_len ) );

            if( i == st_len || st.charAt(i) != '=' )
               return ret;

            i++;

            i += CountWhiteSpaces( st.substring( i, st_len ) );

            if( i == st_len )
               return ret;

            // The text after '=' is kept raw and unparsed, so errors in it show only when the
            // static is used, and each use reads the variables it names as they are then. After
            // "static inc = x += 1", every "inc" runs x += 1 again.
            String exp_str = st.substring( i, st_len );
            // put replaces any number already stored under the name, and a later '=' to that name
            // replaces the static in turn.
            var_table.put( var_ident, new tVarStore( exp_str ) );
            ret = new tNodeCarrier( new tSyntaxNode( tSyntaxNode.cMISC, exp_str ), -1 );
         }
         else if( keyword.equals( "help" ) )
         {
            i += CountWhiteSpaces( st.substring( i, st_len ) );

            if( i != st_len )
            {
               tmp = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: \"help\" is a reserved keyword!" );
               ret = new tNodeCarrier( tmp, -1 );
            }
            else
            {
               String msg = "";
               
               msg += "Built in Functions:\n";
               msg += String.format("%-10s", "lsvars") + "- list variables\n";
               msg += String.format("%-10s", "static") + "- declare a static expression\n";
               msg += String.format("%-10s", "rep") + "- repeat last entry\n";
               msg += String.format("%-10s", "clean") + "- delete all variables\n";
               msg += String.format("%-10s", "random()") + "- returns a random number between 0 and 1\n";
               msg += String.format("%-10s", "pi()") + "- returns pi with 15 digits of precision\n";
               msg += String.format("%-10s", "e()") + "- returns e with 15 digits of precision\n";
               msg += String.format("%-10s", "abs(x)") + "- absolute value of x\n";
               msg += String.format("%-10s", "sqrt(x)") + "- square-root of x\n";
               msg += String.format("%-10s", "cbrt(x)") + "- cube-root of x\n";
               msg += String.format("%-10s", "exp(x)") + "- e to the power of x\n";
               msg += String.format("%-10s", "expm1(x)") + "- (e to the power of x) - 1\n";
               msg += String.format("%-10s", "ln(x)") + "- natural log of x\n";
               msg += String.format("%-10s", "log(x)") + "- log base 10 of x\n";
               msg += String.format("%-10s", "round(x)") + "- x rounded\n";
               msg += String.format("%-10s", "floor(x)") + "- floor of x\n";
               msg += String.format("%-10s", "ceil(x)") + "- ceiling of x\n";
               msg += String.format("%-10s", "cos(x)") + "- cosine of x\n";
               msg += String.format("%-10s", "sin(x)") + "- sine of x\n";
               msg += String.format("%-10s", "tan(x)") + "- tangent of x\n";
               msg += String.format("%-10s", "acos(x)") + "- arc-cosine of x\n";
               msg += String.format("%-10s", "asin(x)") + "- arc-sine of x\n";
               msg += String.format("%-10s", "atan(x)") + "- arc-tangent of x\n\n";
               msg += "Supported Operators:\n";
               msg += "+ - * / basic arithmatic operators\n";
               msg += "^ exponent x^y is x raised to the power of y\n";
               msg += "( ) precedence grouping\n";
               msg += "= assignment\n";
               msg += "+= -= += *= /= special assignment operators x+=y is the same as x = x + y\n\n";
               msg += "pressing [done] with no input repeats the last entry";
               tmp = new tSyntaxNode( tSyntaxNode.cMISC, msg );
               ret = new tNodeCarrier( tmp, -1 );
            }
         }
         else if( keyword.equals( "rep" ) )
         {
            // rep must stand alone too; trailing non-blank text is an error.
            i += CountWhiteSpaces( st.substring( i, st_len ) );

            if( i != st_len )
            {
               tmp = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: \"rep\" is a reserved keyword!" );
               ret = new tNodeCarrier( tmp, -1 );
            }
            else
            {
               // Replays the previous text. Because current_entry is reset here, Parse stores that
               // same text as previous_entry again, so repeated "rep" keeps replaying the entry
               // rather than "rep" itself. The run is not -1, so the cPARSE node goes on to be
               // evaluated like a static expression.
               current_entry = previous_entry;
               tmp = new tSyntaxNode( tSyntaxNode.cPARSE, current_entry );
               ret = new tNodeCarrier( tmp, i );
            }
         }
         else if( keyword.equals( "clean" ) )
         {
            if( i + CountWhiteSpaces( st.substring( i, st_len ) ) != st_len )
            {
               tmp = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: \"clean\" is a reserved keyword!" );
               ret = new tNodeCarrier( tmp, -1 );
            }
            else
            {
               // Removes numbers and statics alike.
               var_table.clear();
               tmp = new tSyntaxNode( tSyntaxNode.cMISC, "done!" );
               ret = new tNodeCarrier( tmp, -1 );
            }
         }
      }

      return ret;
   }

   /**
    * Assignment is tried first because "x = 1" also begins like a math expression made of the
    * variable x. No match from GrabAssignment falls back to GrabMathExpression, while an error
    * node from it, such as for a reserved name, is returned without the fallback.
    */
   tNodeCarrier GrabCodeExpression( String st )
   {
      tNodeCarrier ret;

      ret = GrabAssignment( st );

      if( ret.node == null )
      {
         ret = GrabMathExpression( st );

         if( ret.node != null )
            ;
         else
            ret = new tNodeCarrier( null, -1 );
      }

      return ret;
   }

   /**
    * Reads one command or a comma-separated list of code expressions, linking each part's tree to
    * the previous one through sibling so eval() walks them in order. The loop stops at the end of
    * the text or at any character other than ',', where run then points, leaving Parse to report
    * that character onward as dangling. For "3 4" the first part ends at 1, blanks bring i to 2,
    * and '4' is not a comma, so run 2 is short of length 3.
    */
   tNodeCarrier GrabStatement( String st )
   {
      int st_len, i;
      tNodeCarrier tmp, ret = new tNodeCarrier( null, -1 );
      tSyntaxNode head, current = null;
      boolean comma;

      ret = GrabKeyword( st );

      if( ret.node == null )
      {
         head = null;

         i = 0;
         st_len = st.length();

         do
         {
            comma = false;

            i += CountWhiteSpaces( st.substring( i, st_len ) );

            tmp = GrabCodeExpression( st.substring( i, st_len ) );

            // An error or no match in any part aborts the whole statement, a trailing comma
            // included, since the empty text after it gives no match.
            if( tmp.run < 0 )
               return tmp;

            if( head == null )
               current = head = tmp.node;
            else
            {
               current.sibling = tmp.node;
               current = current.sibling;
            }

            i += tmp.run;
            // Trailing blanks are counted into i here, so an entry ending in spaces still reaches
            // st_len and passes the dangling check in Parse.
            i += CountWhiteSpaces( st.substring( i, st_len ) );

            if( i == st_len )
               break;

            if( st.charAt(i) == ',' )
            {
               comma = true;
               i++;
            }

         }while( comma == true );

         ret = new tNodeCarrier( head, i );
      }

      return ret;
   }

   /**
    * Parses an optional minus, digits and an optional fraction. It returns no match when no digit
    * starts the text, and an error node when the fraction is malformed or the integer part would
    * pass Long.MAX_VALUE.
    */
   tNodeCarrier GrabNumber( String st )
   {
      int st_len, i, decimals;
      Long sign = 1L, number, decimal, fraction;
      tNodeCarrier ret = new tNodeCarrier( null, -1 );
      tNodeCarrier error = new tNodeCarrier( new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: improper numeric format" ), -1 );
      tNodeCarrier bounds_error = new tNodeCarrier( new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: number out of bounds" ), -1 );
      tSyntaxNode tmp;

      if( st == null )
         return ret;

      st_len = st.length();

      if( st_len == 0 )
         return ret;

      i = CountWhiteSpaces( st );

      if( i == st_len )
         return ret;

      // A minus is part of the literal only when a digit follows at once; "- 3" and "-x" give no
      // match here.
      if( st.charAt(i) == '-' )
      {
         sign = -1L;
         ++i;

         if( i == st_len )
            return ret;
      }

      // required first digit
      if(  st.charAt(i) >= '0' && st.charAt(i) <= '9' )
         number = 0L;
      else
         return ret;

      while( i < st_len )
      {
         if( st.charAt(i) >= '0' && st.charAt(i) <= '9' )
         {
            // A number that would pass Long.MAX_VALUE is reported as out of bounds.
            if( number > (Long.MAX_VALUE - (st.charAt(i)-0x30)) / 10 )
               return bounds_error;

            // st.charAt(i)-0x30 turns the digit character into its value. With the check above,
            // 9223372036854775807 is accepted exactly, while for 9223372036854775808 the last step
            // compares 922337203685477580 with (Long.MAX_VALUE - 8) / 10 = 922337203685477579 and
            // reports out of bounds.
            number = number*10 + (st.charAt(i)-0x30);

            i++;
         }
         else
            break;
      }

      // pure integer
      if( i == st_len )
      {
         number = number*sign;

         tmp = new tSyntaxNode( number.doubleValue() );
         return new tNodeCarrier( tmp, i );
      }
      else if( st.charAt(i) == '.' )
         ;
      else
      {
         // Any other character ends the literal and is left for the caller, such as the '+' in
         // "12+3", which returns 12 with run 2.
         number = number*sign;

         tmp = new tSyntaxNode( number.doubleValue() );
         return new tNodeCarrier( tmp, i );
      }

      i++;

      // A '.' must be followed by a digit: "3." and "3.x" are errors, not 3 followed by leftover
      // text.
      if( i == st_len )
         return error;

      if(  st.charAt(i) >= '0' && st.charAt(i) <= '9' )
      {
         decimal = 1L;
         fraction = 0L;
         decimals = 0;
      }
      else
         return error;

      while( i < st_len )
      {
         if( st.charAt(i) >= '0' && st.charAt(i) <= '9' )
         {
            // digits past the 18th are skipped so the long doesn't overflow
            if( decimals < 18 )
            {
               decimal = decimal*10;
               fraction = fraction*10 + (st.charAt(i)-0x30);
            }

            decimals++;
            i++;
         }
         else
            break;
      }

      // Example "-2.50": sign -1, number 2, fraction 50, decimal 100, giving -(2 + 0.5) = -2.5.
      // With at most 18 digits kept, decimal stays at or below 10^18, inside the long range.
      tmp = new tSyntaxNode( sign*(number + ((double)fraction)/decimal) );
      return new tNodeCarrier( tmp, i );
   }

   /**
    * Reads name '(' arguments ')' with no blank allowed between the name and '('. The arguments
    * are code expressions separated by commas, each added as a child of the cFUNCTION node, and an
    * empty list gives a node with no child, as "pi()" needs. A ')' where an argument could start
    * ends the list, so "f(1,)" is accepted with one argument; any other failure inside gives no
    * match, letting GrabValue try the text as a variable.
    */
   tNodeCarrier GrabFunction( String st )
   {
      int st_len, i;
      String function;
      tNodeCarrier tmp, ret = new tNodeCarrier( null, -1 );
      tSyntaxNode func, param;

      tmp = GrabIdentifier( st, true );

      // A reserved name, which GrabIdentifier reports as an error, gives no match here, not that
      // error.
      if( tmp.run < 0 )
         return ret;

      function = tmp.node.ident;

      i = tmp.run;

      st_len = st.length();

      func = new tSyntaxNode( tSyntaxNode.cFUNCTION, function );

      if( i == st_len || st.charAt(i) != '(' )
         return ret;

      i++;

      while( true )
      {
         i += CountWhiteSpaces( st.substring( i, st_len ) );

         if( i == st_len )
            return ret;

         tmp = GrabCodeExpression( st.substring( i, st_len ) );

         if( tmp.run < 0 )
         {
            if( st.charAt(i) == ')' )
            {
               i++;
               break;
            }
            else
               return ret;
         }

         i += tmp.run;
         param = tmp.node;
         func.AddChild( param );

         i += CountWhiteSpaces( st.substring( i, st_len ) );

         if( i == st_len )
            return ret;

         if( st.charAt(i) == ',' )
            i++;
         else if( st.charAt(i) == ')' )
         {
            i++;
            break;
         }
         else
            return ret;
      }

      return new tNodeCarrier( func, i );
   }

   tNodeCarrier GrabVariable( String st )
   {
      tNodeCarrier tmp, ret = new tNodeCarrier( null, -1 );

      // Any name qualifies, so GrabValue tries this only after GrabFunction; names are not checked
      // against var_table until eval.
      tmp = GrabIdentifier( st, true );

      if( tmp.run >= 0 )
      {
         // An identifier becomes a variable, so eval looks the name up in var_table.
         if(  tmp.node.type == tSyntaxNode.cIDENTIFIER )
            tmp.node.type = tSyntaxNode.cVARIABLE;

         ret = tmp;
      }

      return ret;
   }

   /**
    * Parses one entry into root. A negative run means GrabStatement already produced the final
    * node: command output, an error, or null on no match, such as for an empty entry. Otherwise
    * the whole string must be consumed. previous_entry is updated on every call, whether or not
    * the entry parsed.
    */
   void Parse( String st )
   {
      tNodeCarrier stmt;
      tSyntaxNode syntax_error = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: dangling characters found: " );

      // fail_safe is emptied for each entry because eval's cPARSE case leaves a name in it
      // whenever it exits early on an error.
      fail_safe.clear();
      current_entry = st;
		
      stmt = GrabStatement( st );

      if( stmt.run < 0 )
         root = stmt.node;
      else if( stmt.run < st.length() )
      {
         root = syntax_error;
         // The unparsed tail is appended in double quotes to the node's aux_msg, such as "4" for
         // the entry "3 4".
         root.aux_msg += '"' + st.substring( stmt.run, st.length() ) + '"';
      }
      else
         root = stmt.node;

      previous_entry = current_entry;
   }

   /**
    * Evaluates each top-level node in the sibling chain of root in order and joins the results
    * into one chain through tCourier; with root null it returns the error node from eval(null).
    */
   tSyntaxNode eval()
   {
      // Builds the result chain, keeping head to return and current at the tail for the next add.
      class tCourier
      {
         tSyntaxNode head = null;
         tSyntaxNode current = null;

         void add( tSyntaxNode node )
         {
            if( head == null )
               current = head = node;
            else
            {
               current.sibling = node;
               current = current.sibling;
            }

            // A static answers with a chain of results, so current moves to its last one.
            while( current.sibling != null )
               current = current.sibling;
         }
      }

      tCourier ret = new tCourier();
      tSyntaxNode tmp = root;

      if( tmp == null )
         return eval( null );

      while( tmp != null )
      {
         // Parts run left to right, so var_table changes made by an earlier part are seen by later
         // ones.
         ret.add( eval( tmp ) );
         tmp = tmp.sibling;
      }

      return ret.head;
   }

   /**
    * Evaluates one tree recursively and returns a new cVALUE node, an error node, or for a static
    * a chain of results. An error from any subtree is passed up as is, not combined with other
    * errors.
    */
   tSyntaxNode eval( tSyntaxNode node )
   {
      tSyntaxNode ret = null;
      tSyntaxNode exp_node, var_node, A_node, B_node;
      tVarStore var;

      if( node == null )
      {
         ret = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: unexpected error: eval(null)" );
         return ret;
      }

      switch( node.type )
      {
      // Error and command-output nodes are returned as they are, not copied.
      case tSyntaxNode.cERROR:
      case tSyntaxNode.cMISC:
         ret = node;
         break;

      case tSyntaxNode.cVALUE:
         ret = new tSyntaxNode( node.value );
         break;

      case tSyntaxNode.cOPERATOR:
         switch( node.token )
         {
         case '=':

            // eval takes the first child of the '=' node as the expression and that child's
            // sibling as the target variable.
            exp_node = node.child;

            if( exp_node == null )
               ret = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: expression node is null" );
            else
            {
               var_node = exp_node.sibling;

               if( var_node == null )
                  ret = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: variable node is null" );
               else
               {
                  ret = eval( exp_node );

                  // Only a numeric result is stored; an error is returned without touching
                  // var_table. Storing a number under the name of a static replaces the static.
                  if( ret.type != tSyntaxNode.cVALUE )
                     ;
                  else
                  {
                     var_table.put( var_node.ident, new tVarStore( ret.value ) );
                  }
               }
            }
            break;

         case '+':
         case '-':
         case '*':
         case '/':
         case '^':

            // This default message is overwritten by the inner switch for each of the five tokens
            // that reach this case.
            ret = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: unknown arithmatic anomaly" );
            B_node = node.child;

            if( B_node == null )
            {
               ret = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: term B is null" );
               break;
            }

            // The first child is operand B, the right-hand side, and its sibling is A.
            A_node = B_node.sibling;

            if( A_node == null )
            {
               ret = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: term A is null" );
               break;
            }

            // B is evaluated before A, so an assignment inside B takes effect first, and an error
            // in B is the one reported when both sides fail.
            B_node = eval( B_node );

            if( B_node.type != tSyntaxNode.cVALUE )
            {
               ret = B_node;
               break;
            }

            A_node = eval( A_node );

            if( A_node.type != tSyntaxNode.cVALUE )
            {
               ret = A_node;
               break;
            }

            switch( node.token )
            {
            case '+': ret = new tSyntaxNode( A_node.value + B_node.value ); break;
            case '-': ret = new tSyntaxNode( A_node.value - B_node.value ); break;
            case '*': ret = new tSyntaxNode( A_node.value * B_node.value ); break;
            // Division and powers follow double arithmetic: dividing by zero gives an infinity or
            // NaN, not an error node.
            case '/': ret = new tSyntaxNode( A_node.value / B_node.value ); break;
            case '^': ret = new tSyntaxNode( Math.pow( A_node.value, B_node.value ) ); break;
            default: break;
            }
            break;

         default:

            ret = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: can't evaluate unknown operator" );
            break;
         }
         
         break;

      case tSyntaxNode.cFUNCTION:
         {
            // Preset to the too-many-parameters error, which is what remains when random, pi or e
            // gets an argument, or when a one-parameter function has a second child.
            ret = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: too many parameters!" );
            tSyntaxNode param = node.child;

            if( node.ident.equals( "random" ) )
            {
               if( param == null )
                  ret = new tSyntaxNode( Math.random() );
			    }
            else if( node.ident.equals( "pi" ) )
            {
               if( param == null )
                  ret = new tSyntaxNode( Math.PI );
			    }
            else if( node.ident.equals( "e" ) )
            {
               if( param == null )
                  ret = new tSyntaxNode( Math.E );
			    }
            // all other functions are one parameter functions
            else if( param == null )
               ret = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: parameter required!" );
			   else
            {
               // Only the first child is evaluated, and this happens before the name is checked,
               // so an unknown function with a failing argument reports the argument's error.
               param = eval( param );

               if( param.type != tSyntaxNode.cVALUE )
                  ret = param;
               else
               {
                  if( node.ident.equals( "abs" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.abs( param.value ) );
                  }
                  else if( node.ident.equals( "sqrt" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.sqrt( param.value ) );
                  }
                  else if( node.ident.equals( "cbrt" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.cbrt( param.value ) );
                  }
                  else if( node.ident.equals( "exp" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.exp( param.value ) );
                  }
                  else if( node.ident.equals( "expm1" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.expm1( param.value ) );
                  }
                  else if( node.ident.equals( "ln" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.log( param.value ) );
                  }
                  else if( node.ident.equals( "log" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.log10( param.value ) );
                  }
                  else if( node.ident.equals( "round" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.round( param.value ) );
                  }
                  else if( node.ident.equals( "floor" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.floor( param.value ) );
                  }
                  else if( node.ident.equals( "ceil" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.ceil( param.value ) );
                  }
                  else if( node.ident.equals( "cos" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.cos( param.value ) );
                  }
                  else if( node.ident.equals( "sin" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.sin( param.value ) );
                  }
                  else if( node.ident.equals( "tan" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.tan( param.value ) );
                  }
                  else if( node.ident.equals( "acos" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.acos( param.value ) );
                  }
                  else if( node.ident.equals( "asin" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.asin( param.value ) );
                  }
                  else if( node.ident.equals( "atan" ) )
                  {
                     if( node.child.sibling == null )
                        ret = new tSyntaxNode( Math.atan( param.value ) );
                  }
                  else
                     ret = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: unkown function: " + node.ident );
               }
            }
         }
         break;

      case tSyntaxNode.cVARIABLE:
         // A number comes back as a fresh value node; a static is wrapped in a cPARSE node
         // carrying its name and text and then evaluated, so its text is parsed again on each use.
         var = var_table.get( node.ident );

         if( var == null )
            ret = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: uninitialized identifier: " + node.ident );
         else if( var.type == tDOUBLE )
            ret = new tSyntaxNode( var.num.doubleValue() );
         else
            ret = eval( new tSyntaxNode( tSyntaxNode.cPARSE, node.ident, var.str ) );

         break;
        case tSyntaxNode.cPARSE:
           // Set.add returns false when the name is already present, which happens when the
           // expansion of a static reaches the same static again, such as after "static a = b" and
           // "static b = a" followed by "a".
           if( fail_safe.add( node.ident ) == false )
           {
               ret = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: infinite static variable expanse detected!" );
               break;
            }

           // Re-parsing goes through GrabStatement, so the text of a static may hold a command or
           // several comma-separated parts, just like an entry.
           tNodeCarrier stmt = GrabStatement( node.aux_msg );
           if( stmt.node == null )
           {
               // A null node is a plain no match, reported as the eval(null) error.
               ret = eval( null );
               break;
           }
            else if( stmt.run < 0 )
            {
               ret = stmt.node;
               break;
            }

            // Same dangling check as Parse, applied to the text of the static.
            if( stmt.run < node.aux_msg.length() )
            {
                tSyntaxNode error = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: dangling characters found: " );
                error.aux_msg += '"' + node.aux_msg.substring( stmt.run, node.aux_msg.length() ) + '"';
               ret = error;
               break;
            }

            tSyntaxNode head, current;
            // The results of each part are linked after those of the previous part, forming one
            // chain returned as ret.
            ret = head = eval( stmt.node );
             current = head;

             while( stmt.node.sibling != null )
            {
               // A static part answers with a chain of results, so current moves to its last one.
               while( current.sibling != null )
                  current = current.sibling;

               stmt.node = stmt.node.sibling;
               current.sibling = eval( stmt.node );
                current = current.sibling;
            }

            // The name leaves fail_safe only after a full expansion, so a static used twice in one
            // entry, as in "s + s", works, while a static that refers to itself does not.
            fail_safe.remove( node.ident );
            break;

      default:

         ret = new tSyntaxNode( tSyntaxNode.cERROR, "ERROR: can't evaluate unknown type" );
         break;
      }

      return ret ;
   }
}
