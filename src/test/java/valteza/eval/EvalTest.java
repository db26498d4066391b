/*
 * These tests drive the Eval screen under Robolectric as a user would, through EvalHost.Submit,
 * and read the results back from the list view. JUnit builds a new EvalTest for each test, so each
 * test starts with its own screen and parse tree. Within one test, every entry shares that tree,
 * so variables carry from entry to entry. Answers drops the echoed entry rows and keeps only the
 * result rows.
 */
package valteza.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith( RobolectricTestRunner.class )
public class EvalTest
{
   /**
    * Expected for both "static" alone and "static q", which has no '=' or expression.
    */
   static final String USAGE = "ERROR: keyword \"static\" : syntax error!\n"
      + "USAGE: \"static\" [identifier] '=' [expression]\n"
      + "EXAMPLE: static myexp = (3+y)*x\n"
      + "NOTE: 'x' and 'y' should be initialized before executing 'myexp'";

   /**
    * Field initializers run once per test instance, so no list rows or variables leak between
    * tests.
    */
   Eval eval = Robolectric.buildActivity( Eval.class ).setup().get();
   ListView entry_list = (ListView) eval.findViewById( R.id.entry_list_view );

   /** Types each entry on the one screen and returns the rows that answer them. */
   List <String> Answers( String... entries )
   {
      List <String> answers = new ArrayList <String> ();

      for( String entry : entries )
      {
         // OnSubmit adds the entry row first, then its results; with 2 rows already listed, the
         // entry lands at index 2 and its results start at 3.
         int first = entry_list.getCount() + 1;

         EvalHost.Submit( eval, entry );

         // Only the rows this entry added are read; a comma-separated entry adds several.
         for( int i=first; i<entry_list.getCount(); i++ )
            answers.add( (String) entry_list.getItemAtPosition( i ) );
      }

      return answers;
   }

   @Test
   public void ScreenShowsEntryAndResults()
   {
      EditText entry_text = (EditText) eval.findViewById( R.id.entry_text_view );

      EvalHost.Submit( eval, "x = 3" );
      EvalHost.Submit( eval, "x*2 + 1, sqrt(16)" );

      // Each entry adds its echo row plus one row per result: 1+1 and 1+2 make 5 rows.
      assertEquals( 5, entry_list.getCount() );
      assertEquals( "x = 3", entry_list.getItemAtPosition( 0 ) );
      assertEquals( "3.0", entry_list.getItemAtPosition( 1 ) );
      assertEquals( "x*2 + 1, sqrt(16)", entry_list.getItemAtPosition( 2 ) );
      assertEquals( "7.0", entry_list.getItemAtPosition( 3 ) );
      assertEquals( "4.0", entry_list.getItemAtPosition( 4 ) );
      // OnSubmit empties the text field after every entry.
      assertEquals( "", entry_text.getText().toString() );
      assertEquals( "eval", eval.getString( R.string.app_name ) );
   }

   @Test
   public void Arithmetic()
   {
      // "2^3^2" giving 512 shows that ^ groups right to left (3^2=9, then 2^9); "8-3-2" giving 3
      // shows that minus groups left to right.
      assertEquals( Arrays.asList( "14.0", "3.0", "512.0", "20.0", "-6.0", "Infinity", "-2.05" ),
         Answers( "2+3*4", "8-3-2", "2^3^2", "(2+3)*4", "2*-3", "1/0", "-2.05" ) );
   }

   @Test
   public void Assignment()
   {
      // An inner assignment also stores its value: z becomes 3, and y is 3+1=4.
      assertEquals( Arrays.asList( "3.0", "5.0", "15.0", "2.0", "1.0", "0.5", "4.0", "3.0" ),
         Answers( "x=3", "x+=2", "x*=3", "x i= 30", "x-=1", "x/=2", "y = (z=3)+1", "z" ) );
   }

   @Test
   public void FailedAssignmentStoresNothing()
   {
      // When the right side fails, w is left unset.
      assertEquals( Arrays.asList( "ERROR: uninitialized identifier: q",
         "ERROR: uninitialized identifier: w" ), Answers( "w = q", "w" ) );
   }

   @Test
   public void Functions()
   {
      assertEquals( Arrays.asList( "4.0", "3.141592653589793", "3.0", "2.718281828459045" ),
         Answers( "sqrt(16)", "pi()", "round(2.5)", "e()" ) );

      // The value varies, so only its range is checked.
      double random = Double.parseDouble( Answers( "random()" ).get( 0 ) );
      assertTrue( random >= 0 && random < 1 );
   }

   @Test
   public void CommaSeparatedEntries()
   {
      // Parts are evaluated left to right, so x=2 is in place for x*5.
      assertEquals( Arrays.asList( "2.0", "2.0", "10.0" ), Answers( "1+1, x=2, x*5" ) );
   }

   @Test
   public void Lsvars()
   {
      // lsvars answers with one text row: the name padded to a column, the value and a newline.
      assertEquals( Arrays.asList( "2.0", "x         2.0\n" ), Answers( "x=2", "lsvars" ) );
   }

   @Test
   public void StaticIsReparsedOnEveryUse()
   {
      // A static keeps its expression text, so s gives 1*2=2 with x=1 and 5*2=10 once x is 5.
      assertEquals( Arrays.asList( "x*2", "1.0", "2.0", "5.0", "10.0" ),
         Answers( "static s = x*2", "x = 1", "s", "x = 5", "s" ) );
   }

   @Test
   public void RepAndBlankEntry()
   {
      // Blank entries become "rep"; with no earlier entry, the first one shows the help text, and
      // later ones repeat x=4.
      List <String> answers = Answers( "", "x=4", "rep", " ", "rep" );

      assertTrue( answers.get( 0 ).startsWith( "Built in Functions:\n" ) );
      assertEquals( Arrays.asList( "4.0", "4.0", "4.0", "4.0" ), answers.subList( 1, 5 ) );
   }

   @Test
   public void Help()
   {
      String help = Answers( "help" ).get( 0 );

      assertTrue( help.startsWith( "Built in Functions:\n" ) );
      assertTrue( help.contains( "sqrt(x)   - square-root of x\n" ) );
      assertTrue( help.endsWith( "pressing [done] with no input repeats the last entry" ) );
   }

   @Test
   public void Clean()
   {
      // clean removes both plain and static variables.
      assertEquals( Arrays.asList( "1.0", "1", "done!", "ERROR: uninitialized identifier: x",
         "ERROR: uninitialized identifier: s" ), Answers( "x=1", "static s = 1", "clean", "x", "s" ) );
   }

   @Test
   public void NumberErrors()
   {
      assertEquals( Arrays.asList( "ERROR: improper numeric format", "ERROR: number out of bounds",
         "ERROR: number out of bounds" ), Answers( "3.", "99999999999999999999", "20000000000000000000" ) );
   }

   @Test
   public void SyntaxErrors()
   {
      assertEquals( Arrays.asList( "ERROR: dangling characters found: \"3\"",
         "ERROR: uninitialized identifier: q" ), Answers( "2 3", "q" ) );
   }

   @Test
   public void ReservedKeywords()
   {
      // The last message carries no quotes around the keyword.
      assertEquals( Arrays.asList( "ERROR: \"rep\" is a reserved keyword!",
         "ERROR: \"help\" is a reserved keyword!", "ERROR: \"lsvars\" is a reserved keyword!",
         "ERROR: \"clean\" is a reserved keyword!", "ERROR: clean is a reserved keyword!" ),
         Answers( "rep = 3", "help + 1", "lsvars 1", "clean x", "y = clean" ) );
   }

   @Test
   public void FunctionErrors()
   {
      assertEquals( Arrays.asList( "ERROR: parameter required!", "ERROR: too many parameters!",
         "ERROR: too many parameters!", "ERROR: unkown function: foo",
         "ERROR: uninitialized identifier: q" ),
         Answers( "sqrt()", "sqrt(1,2)", "pi(1)", "foo(1)", "foo(q)" ) );
   }

   @Test
   public void StaticErrors()
   {
      // a and b each refer to the other, so evaluating a reports the cycle.
      assertEquals( Arrays.asList( USAGE, USAGE, "b+1", "a*2",
         "ERROR: infinite static variable expanse detected!" ),
         Answers( "static", "static q", "static a = b+1", "static b = a*2", "a" ) );
   }
}
