/*
 * Describes one comparison range: members that fix the view dimensions, ordered row and column
 * dimension lists, and two VersionConstrastRowCol tries that map a member combination to flags.
 * indexOf first requires every non-ignored view member to equal the cell's member. It then looks
 * up the row combination and the column combination in their tries. It returns one
 * VersionConstrastIndex per row-flag and column-flag pair, tagged with this range's seq. Ignored
 * dimensions are skipped in the view check and become empty strings in row and column lookups, so
 * trie entries must use empty strings in those positions to match.
 */
package kd.epm.eb.common.versionconstrast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.epm.eb.common.utils.StringUtils;

public class VersionConstrastRange implements Serializable{


    private static final long serialVersionUID = 1246349898399650899L;
    
    /**
     * Copied into every index this range produces; it stays -1 until set.
     */
    private int seq = -1;

    public int getSeq() {
    
        return seq;
    }

    public void setSeq(int seq) {
    
        this.seq = seq;
    }
    
    
    /**
     * Maps a dimension key to its required member. An empty map sets no view condition, so every
     * member map passes the view check.
     */
    private Map<String,String> viewMembers = new HashMap<>(16);
    
    public Map<String,String> getViewMembers(){
        
        return viewMembers;
    }
    
    public void setViewMembers(Map<String,String> viewMembers){
        
        this.viewMembers = viewMembers;
    }

    /**
     * The array's order is the trie's level order. Null makes getMembers return null, and then
     * indexOf finds nothing.
     */
    private String[] rowDimNumbers = null;

    public String[] getRowDimNumbers() {
    
        return rowDimNumbers;
    }

    public void setRowDimNumbers(String[] rowDimNumbers) {
    
        this.rowDimNumbers = rowDimNumbers;
    }

    
    private VersionConstrastRowCol row = new  VersionConstrastRowCol();
    
    public VersionConstrastRowCol getRow(){
        
        return row;
    }
    
    
    private String[] colDimNumbers = null;

    public String[] getColDimNumbers() {
    
        return colDimNumbers;
    }

    public void setColDimNumbers(String[] colDimNumbers) {
    
        this.colDimNumbers = colDimNumbers;
    }

    /**
     * There is no setter; callers add dimensions to the set this getter returns.
     */
    private Set<String> ignoreDims = new HashSet<>(1);

    public Set<String> getIgnoreDims() {
    
        return ignoreDims;
    }


    private VersionConstrastRowCol col = new  VersionConstrastRowCol();
    
    public VersionConstrastRowCol getCol(){
        
        return col;
    }
    
    
    
    
    /**
     * Example: row flags {"0","2"} and column flags {"1"} give two indexes, (seq,0,1) and
     * (seq,2,1). The flags go through Integer.parseInt, so a non-numeric flag throws
     * NumberFormatException.
     */
    public List<VersionConstrastIndex> indexOf(Map<String,String> memberMap){
       
        List<VersionConstrastIndex> indexes = new ArrayList<>(1);
        
        if (memberMap == null || memberMap.isEmpty()) {
            
            return indexes;
        }

        Iterator<Entry<String, String>> viewIte = getViewMembers().entrySet().iterator();
        
        while (viewIte.hasNext()) {
            
            Entry<String, String> viewItem = viewIte.next();
            
            if (ignoreDims.contains(viewItem.getKey())) {
                
                continue;
            }
            
            // Any non-ignored view dimension whose member differs ends the search with an empty
            // list.
            if(!StringUtils.equals(viewItem.getValue(), memberMap.get(viewItem.getKey()))) {
                
                return indexes;
            }
        }

        
        // check returns null when the combination is absent, so a cell outside the row tree yields
        // no index.
        String[] rowFlag = getRow().check(getMembers(memberMap,getRowDimNumbers()));
        
        if (rowFlag == null) {
            
            return indexes;
        }
        
        String[] colFlag = getCol().check(getMembers(memberMap,getColDimNumbers()));
        
        if (colFlag == null) {
            
            return indexes;
        }

        
        for (String r : rowFlag) {
            
            for(String c:colFlag) {
                VersionConstrastIndex index = new VersionConstrastIndex();
                index.setSeq(getSeq());
                index.setRow(Integer.parseInt(r));
                index.setCol(Integer.parseInt(c));
                indexes.add(index);
            }
        }
        
        return indexes;
    }
    
    /**
     * A dimension missing from memberMap gives a null element, and the trie lookup then uses that
     * null as a key.
     */
    private String[] getMembers(Map<String,String> memberMap,String[] dimnumbers) {
        
        if (memberMap == null || memberMap.isEmpty() || dimnumbers == null) {
            
            return null;
        }
        
        String[] members = new String[dimnumbers.length];
        
        for(int i=0;i<dimnumbers.length;i++) {
            
            if (ignoreDims.contains(dimnumbers[i])) {
                
                members[i] = "";
            } else {
                
                members[i] = memberMap.get(dimnumbers[i]);
            }
        }
        
        return members;
    }
}
