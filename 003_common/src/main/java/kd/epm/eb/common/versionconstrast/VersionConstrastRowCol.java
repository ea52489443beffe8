/*
 * Stores member combinations as a trie of nested HashMaps with one level per dimension. The last
 * level holds either a single flag String or a String array of flags. checkAndAdd walks the path,
 * creates any missing levels, appends the flag and returns all flags at that leaf. check only
 * walks, and returns null when any level is missing. Keys pass through ObjectCache.valueOf before
 * they are stored.
 */
package kd.epm.eb.common.versionconstrast;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.cache.utils.ObjectCache;

public class VersionConstrastRowCol implements Serializable{


    private static final long serialVersionUID = 8615391766151737302L;
    
    private ObjectCache objectCache = ObjectCache.get();
    
    /**
     * Inner levels hold nested maps; the last level holds a String or a String[].
     */
    private Map<String, Object> memberNodes = new HashMap<>(16); 
    
    /**
     * 查找成员组合对应的标识，不存在时按层级添加并记录flag
     */
    public String[] checkAndAdd(String[] memberNumbers,String flag){
        return check(memberNumbers, 0,this.memberNodes,flag);
    }
    
    
    public String[] check(String[] memberNumbers){
        return check(memberNumbers, 0,this.memberNodes,null);
    }

    /**
     * 逐层匹配成员，最后一层存放标识；flag不为空时补充缺失节点并追加标识
     */
    private String[] check(String[] memberNumbers, int index, Map<String, Object> memberNodes,String flag) {
        // memberNumbers must have at least one element, because index 0 is read before any length
        // check.
        if(memberNumbers == null){
            return null;
        }
        Object obj = memberNodes.get(memberNumbers[index]);
        
        if(index == memberNumbers.length - 1) {
            
            if (obj == null) {
                
                if (flag != null) {
                    
                    memberNodes.put(objectCache.valueOf(memberNumbers[index]), flag);
                    return new String[]{flag};
                }
                
                return null;
            }
            
            // Example: a leaf holding "3" becomes {"3","5"} when "5" is added, then {"3","5","7"}
            // when "7" is added. Duplicate flags are not filtered out.
            if (flag != null) {
                
                if (obj instanceof String) {
                    
                    String[] newStrs = new String[] {
                            (String) obj,
                            flag
                    };
                    
                    memberNodes.put(objectCache.valueOf(memberNumbers[index]), newStrs);
                    
                    return newStrs;
                }
                
                String[] strs = (String[]) obj;
                
                String[] newStrs = new String[strs.length + 1];
                
                System.arraycopy(strs, 0, newStrs, 0, strs.length);
                
                newStrs[newStrs.length - 1] = flag;
                
                memberNodes.put(objectCache.valueOf(memberNumbers[index]), newStrs);
                
                return newStrs;
            } else {
                
                // A single stored flag is wrapped so that callers always get an array. A stored
                // array is returned as-is, so changing it changes the trie.
                if (obj instanceof String) {
                    
                    return new String[] {
                            (String) obj
                    };
                } 
                return (String[]) obj;
            }
        } else {
            if (obj == null) {
                
                if (flag != null) {

                    // A missing level is created only when adding; a plain check returns null here
                    // instead.
                    obj = new HashMap<String,Object>(16);
                    memberNodes.put(objectCache.valueOf(memberNumbers[index]), obj);
                    return check(memberNumbers,index + 1, (Map<String,Object>)obj,flag);
                }
                
                return null;
            }
            return check(memberNumbers,index + 1, (Map<String,Object>)obj,flag);
        }
    }

}
