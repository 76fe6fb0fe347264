/*
 * Describes one entry of a condition's comparator list: a key stored in the condition, the text
 * shown in the combo box, and an arity. ConditionElementEditor shows a comparison value field only
 * when the arity is above 1. Two factory methods build the list: one from parallel name and arity
 * arrays for plain types, one from a factory's finder attributes for SDK types.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.type.Type;
import ch.dunes.util.ObjectCompare;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ConditionElementComparator
  {
    private String comparator;
    private String display;
    private int      arity;
    public ConditionElementComparator(String cmp, String display, int arity)
      {
        this.comparator = cmp;
        this.display = display;
        this.arity = arity;
      }
    
    /**
     * @return Returns the comparator.
     */
    public String getComparator()
    {
        return comparator;
    }
    
    /**
     * @return Returns the arity.
     */
    public int getArity()
    {
        return arity;
    }
    
    /**
     * @return Returns the display.
     */
    public String getDisplay()
    {
        return display;
    }
    
    @Override
    public String toString()
      {
        return display;
      }
    
    /**
     * Keys are the array indexes as strings, so {"a","b"} gives keys "0" and "1". arities must
     * have at least as many entries as list, or indexing throws.
     */
    public static Vector<ConditionElementComparator> fromArray(String[] list,int[] arities)
      {
        Vector<ConditionElementComparator> result=new Vector<ConditionElementComparator>();
        for (int i=0;i<list.length;i++)
          {
            result.add(new ConditionElementComparator(i+"",list[i],arities[i]));
          }
        return result;
      }

    /**
     * The list always starts with "is defined" (key "0", arity 1), and composite types get only
     * that entry. Each finder attribute whose getType() is 0 adds "<display name> equals", keyed
     * by the attribute name, with arity 2. A failure prints the trace and returns the entries
     * gathered so far.
     */
    public static List<ConditionElementComparator> fromSDKype(IVSOFactory factory,String type)
    {
          ArrayList<ConditionElementComparator> result=new ArrayList<ConditionElementComparator>();

          result.add(new ConditionElementComparator("0","is defined",1));
          try
            {
              if (Type.isCompositeType(type))
                {
                  return result;
                }
              FinderAttribute[] finderAttributes = factory.getAttributesForType(type);
              for (FinderAttribute attribute : finderAttributes )
                {
                  // only attributes of type 0 can be compared with "equals"
                  if (attribute.getType()==0)
                    {
                      String string = attribute.getDisplayName()+" equals ";
                      result.add(new ConditionElementComparator(attribute.getName(),string,2));
                    }
                }
  
            }
          catch (Exception e)
            {
              e.printStackTrace();
            }
          return result;
      }

    /**
     * Compares the given key with this entry's key using ObjectCompare.equals.
     */
    public boolean sameComparator(String other)
      {
        return ObjectCompare.equals(other,getComparator());
      }
  }
