package valteza.eval;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, as Robolectric stands in for the device: starts the Eval screen, types each
 * line of the file named by the system property "entries" and presses done, then prints every
 * row of the list, one a line.
 */
@RunWith( RobolectricTestRunner.class )
public class EvalHost
{
   /** Types the entry into entry_text_view and clicks the done button beside it. */
   static void Submit( Eval eval, String entry )
   {
      EditText entry_text = (EditText) eval.findViewById( R.id.entry_text_view );
      ViewGroup main = (ViewGroup) entry_text.getParent();

      entry_text.setText( entry );
      main.getChildAt( main.getChildCount() - 1 ).performClick();
   }

   @Test
   public void Run() throws Exception
   {
      Eval eval = Robolectric.buildActivity( Eval.class ).setup().get();
      ListView entry_list = (ListView) eval.findViewById( R.id.entry_list_view );

      for( String entry : Files.readAllLines( Paths.get( System.getProperty( "entries" ) ) ) )
         Submit( eval, entry );

      for( int i=0; i<entry_list.getCount(); i++ )
         System.out.println( entry_list.getItemAtPosition( i ) );
   }
}
