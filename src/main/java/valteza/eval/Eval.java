package valteza.eval;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

public class Eval extends Activity
{
   // one tree for the life of the screen, so variables carry from entry to entry
   tParseTree parse_tree;
   ArrayAdapter <String> entry_list;
   EditText entry_text;

   @Override
   public void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      setContentView( R.layout.main );

      parse_tree = new tParseTree();
      entry_list = new ArrayAdapter <String> ( this, R.layout.msg_item );
      ((ListView) findViewById( R.id.entry_list_view )).setAdapter( entry_list );
      entry_text = (EditText) findViewById( R.id.entry_text_view );
   }

   /**
    * The done button. Shows the entry, then one row per result: a value as lsvars prints it, an
    * error or text by its message. A blank entry repeats the last one.
    */
   public void OnSubmit( View view )
   {
      String entry = entry_text.getText().toString();
      tSyntaxNode node;

      if( parse_tree.CountWhiteSpaces( entry ) == entry.length() )
         entry = "rep";

      entry_list.add( entry );
      parse_tree.Parse( entry );

      for( node = parse_tree.eval(); node != null; node = node.sibling )
      {
         if( node.type == tSyntaxNode.cVALUE )
            entry_list.add( Double.toString( node.value ) );
         else
            entry_list.add( node.aux_msg );
      }

      entry_text.setText( "" );
   }
}
