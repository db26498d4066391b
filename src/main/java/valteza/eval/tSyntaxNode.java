/*
 * Represents one node of a syntax tree as a kind code plus a numeric value, a token code, an
 * identifier or message string, and parent, first-child and next-sibling links that AddChild
 * maintains.
 */
package valteza.eval;

public class tSyntaxNode
{
  public static final int cERROR = -1;
  public static final int cVALUE = 1;
  public static final int cIDENTIFIER = 2;
  public static final int cOPERATOR = 3;
  public static final int cFUNCTION = 4;
  public static final int cVARIABLE = 5;
  public static final int cPARSE = 6;
  public static final int cMISC = 7;

  int type;
  double value;
  int token;
  String aux_msg;   // for parse errors, etc
  String ident;     // for identifiers, functions, variables
  tSyntaxNode parent;
  tSyntaxNode sibling;
  tSyntaxNode child;

  tSyntaxNode(double v)
  {
    parent = sibling = child = null;
    type = cVALUE;
    value = v;
    token = -1;
    aux_msg = null;
    ident = null;
  }

  tSyntaxNode(int t, int tok)
  {
    parent = sibling = child = null;
    type = t;
    // Nodes made without a number carry NaN as their value.
    value = Double.NaN;
    token = tok;
    aux_msg = null;
    ident = null;
  }

  tSyntaxNode(int t, String msg)
  {
    parent = sibling = child = null;
    type = t;
    value = Double.NaN;
    token = -1;

    // The one string goes to ident for variable, function and identifier kinds, and to aux_msg for
    // every other kind.
    if ((type == cVARIABLE) || (type == cFUNCTION) || (type == cIDENTIFIER))
    {
      aux_msg = null;
      ident = msg;
    }

    else
    {
      aux_msg = msg;
      ident = null;
    }
  }

  tSyntaxNode(int t, String id, String msg)
  {
    parent = sibling = child = null;
    type = t;
    value = Double.NaN;
    token = -1;
    aux_msg = msg;
    ident = id;
  }

  /**
   * Prepends, so children run in reverse order of adding: adding A then B leaves child = B and
   * B.sibling = A.
   */
  void AddChild( tSyntaxNode child_node )
  {
    child_node.parent = this;
    child_node.sibling = child;
    child = child_node;
  }

}
