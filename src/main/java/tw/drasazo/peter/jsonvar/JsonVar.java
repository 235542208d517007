/*
 * Keeps a tree of named values backed by one JSON file. A root instance tagged "/" owns the file,
 * the handler and a list of JsonNode entries that mirror the JSON tree. Child variables with path
 * tags such as "/a/b" are joined to the root, and typed wrappers are joined to a child.
 * buildTree() must run after joining so each child gets its node. Then setJson() and load() route
 * incoming JSON to children by path, children pass the text to their wrappers, and setValueByObj()
 * writes into the node tree and schedules a delayed save.
 */
package tw.drasazo.peter.jsonvar;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.drasazo.peter.Var.EasyFile;

public class JsonVar {
    public String tag = null;

    /**
     * Listeners that are told of changes: children of the root, or wrappers of a child. It is null
     * in wrappers, so joining to a wrapper does nothing.
     */
    ArrayList<JsonVar> registry = null;
    JsonVar attach;

    String[] items = null;
    boolean superNodeExist = false;
    String jsonValue;
    String prevJson;
    EasyFile file;
    Handler handler;
    Runnable runSaveFile = null;
    /**
     * True while a delayed save is pending; flush() acts only then.
     */
    boolean WrToDiskCountDownNow = false;
    ArrayList<JsonNode> nodeList = null;
    JsonNode selfNode;
    String name;

    public JsonVar() {
    }

    /**
     * Root constructor: it creates the "/" node first, so later nodes can hang under it.
     */
    public JsonVar(File f, Handler h, String name) {
        this.tag = "/";
        file = new EasyFile(f);
        this.handler = h;
        this.name = name;

        registry = new ArrayList<JsonVar>();
        nodeList = new ArrayList<JsonNode>();

        selfNode = addNode(this);

        runSaveFile = new Runnable() {
            @Override
            public void run() {
                execSaveFile();
            }
        };
    }

    /**
     * Child constructor: d is the initial text, which initSelfNode later hands to the node and the
     * wrappers; there is no file and no node list.
     */
    protected JsonVar(String t, String d, String name) {
        tag = t;
        jsonValue = d;
        this.name = name;
        registry = new ArrayList<JsonVar>();
    }

    protected JsonVar(String t, String d, String name, String[] items) {
        tag = t;
        jsonValue = d;
        this.name = name;
        this.items = items;
        registry = new ArrayList<JsonVar>();
    }

    public String[] getItems() {
        return (items);
    }

    public String getName() {
        return (name);
    }

    //very careful using this function
    public void join(JsonVar o) {
        // Also sets o.attach, replacing any earlier parent; o is not removed from the old
        // registry.
        if (registry != null) {
            registry.add(o);
            o.attach = this;
        }
    }

    //very careful using this function
    public void join(JsonVar[] j) {
        if (registry != null) {
            for (JsonVar o : j) {
                registry.add(o);
                o.attach = this;
            }
        }
    }

    //very careful using this function
    public void joinSuperNode(JsonVar o) {
        if (registry != null) {
            // Placed first so it is the first to receive routed JSON; while the flag is set,
            // _setJson keeps each accepted text for setJson().
            registry.add(0, o);
            o.attach = this;
            superNodeExist = true;
        }
    }

    protected JsonVar getRoot() {
        // Follows attach links upward until it reaches the parent tagged "/".
        return (attach.tag.compareTo("/") == 0) ? attach : attach.getRoot();
    }

    public void clrSuperNode() {
        superNodeExist = false;
    }

    //very careful using this function
    public void remove(JsonVar o) {
        if (registry != null)
            registry.remove(o);
    }

    public void remove() {
    }

    boolean updateVar(String s) {
        return true;
    }

    private void setValue(String data) {
        // Acts only on children, which have no file: it stores the text, copies it into the node
        // tree, then passes it to each wrapper.
        if (file == null) {
            jsonValue = data;
            selfNode.setValue(data);

            for (JsonVar j : registry)
                j.updateVar(data);
        }
    }

    public void setValueByObj(String data) {
        if (file == null) {
            setValue(data);
            // attach is the parent, and only a parent that owns a file schedules a save, so this
            // reaches the disk for children joined directly to the root.
            attach.delaySaveFile();
        }
    }

    public String getValue() {
        return (jsonValue);
    }

    public void setJson(String j) {
        // Parsing and routing run later on the handler thread, not in the caller.
        handler.post(new JsonData(j));
    }

    public void setJson() {
        // Replays the last text kept while a super node was joined; does nothing if no text was
        // kept.
        if (prevJson != null)
            handler.post(new JsonData(prevJson));
    }

    class JsonData implements Runnable {
        String json;

        JsonData(String j) {
            json = j;
        }

        @Override
        public void run() {
            _setJson(json);
        }
    }

    /**
     * Text that is not a JSON object is logged and dropped; otherwise each registered child walks
     * the whole object looking for its own path.
     */
    boolean _setJson(String j) {
        JSONObject jsonobj;
        try {
            jsonobj = new JSONObject(j);
        } catch (JSONException ex) {
            ex.printStackTrace();
            return false;
        }

        if (jsonobj != null) {
            if (superNodeExist)
                prevJson = j;
            for (JsonVar child : registry) {
                setJson(new StringBuilder(), jsonobj, child);
            }
        }
        return true;
    }

    public boolean load() {
        boolean ret = false;
        if (file != null && file.exists()) {
            Log.d("JsonVar", "LoadFile:" + file.getName());
            // Returns true once the file text is queued; the handler applies it later.
            this.setJson(file.rdText());
            ret = true;
        }
        return ret;
    }

    synchronized void execSaveFile() {
        if (file != null) {
            // The file is deleted and written anew with the full root object.
            if (file.exists())
                file.delete();
            String json = putJson();
            file.wrText(json);

            Log.d("JsonVar", "Write to Disk!");
        }
        WrToDiskCountDownNow = false;
    }

    synchronized void delaySaveFile() {
        if (file != null && runSaveFile != null) {
            // Each call restarts the 3000 ms countdown, so a burst of changes is written once, 3 s
            // after the last one.
            handler.removeCallbacks(runSaveFile);
            handler.postDelayed(runSaveFile, 3000);
            WrToDiskCountDownNow = true;
        }
    }

    public synchronized void flush() {
        if (file != null &&
                runSaveFile != null
                && WrToDiskCountDownNow) {
            // Cancels the countdown and posts the write to run next on the handler.
            handler.removeCallbacks(runSaveFile);
            handler.post(runSaveFile);
        }
    }

    /**
     * A tag already listed is not added again; the listed node is returned instead. A new node is
     * put into its parent's JSONObject under its name, so the root object holds the full tree.
     */
    private JsonNode addToNodeList(String prev, JsonNode cur) {
        for (JsonNode j: this.nodeList) {
            if (cur.tag.compareTo(j.tag)== 0) {
                return j;
            }
        }
        // The parent tag must already be listed; addNode adds parents before children, which
        // ensures this.
        if (prev != null) {
            JsonNode prev_node = null;
            for (JsonNode j : this.nodeList) {
                if (prev.compareTo(j.tag) == 0) {
                    prev_node = j;
                    break;
                }
            }
            cur.prev = (JSONObject) prev_node.obj;
            if (prev_node != null) {
                if (prev_node.obj instanceof JSONObject) {
                    try {
                        prev_node.put(cur.name, cur.obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            this.nodeList.add(cur);
        } else {
            this.nodeList.add(cur);
        }
        return cur;
    }

    JsonNode addNode(JsonVar var) {
        JsonNode ret = null;
        String varTag = var.tag;

        if (nodeList != null) {

            if (varTag.compareTo("/") == 0) {
                ret = new JsonNode(varTag, "/", new JSONObject());
                addToNodeList(null, ret);
            } else {
                // Example: the tag "/a/b" splits to {"", "a", "b"}, giving the paths "/", "/a" and
                // "/a/b". "/a" is made or reused as an object under the root, and "/a/b" is made
                // as a leaf whose kind follows the variable's class; the last node is returned.
                String[] tags = varTag.split("/");
                String[] subTags = new String[tags.length];
                subTags[0] = "/";
                StringBuilder tag = new StringBuilder();

                for (int i = 1; i < subTags.length; i++) {
                    tag.append("/");
                    tag.append(tags[i]);
                    subTags[i] = tag.toString();

                    if (i == (subTags.length - 1)) {
                        // A JsonVarObject gets an object, a JsonVarArray an array, and any other
                        // variable a string.
                        if (var instanceof JsonVarObject) {
                            ret = new JsonNode(subTags[i], tags[i], new JSONObject());
                        } else if (var instanceof JsonVarArray) {
                            ret = new JsonNode(subTags[i], tags[i], new JSONArray());
                        } else {
                            ret = new JsonNode(subTags[i], tags[i], new String());
                        }
                    } else {
                        ret = new JsonNode(subTags[i], tags[i], new JSONObject());
                    }
                    ret = addToNodeList(subTags[i - 1], ret);
                }
            }
        }
        return ret;
    }

    void initSelfNode(JsonNode selfNode) {
        this.selfNode = selfNode;
        // Pushes the constructor's initial text into the new node and the wrappers; null text
        // still reaches the wrappers, and they reject it.
        this.setValue(jsonValue);
    }

    public void buildTree() {
        if (registry != null) {
            Log.d("buildTree", "file:" + file.getName());
            // Only children without a node are added, so a later call picks up just the newly
            // joined ones.
            for (JsonVar j : registry) {
                if (j.selfNode == null) {
                    j.initSelfNode(addNode(j));
                }
            }
        }
    }


    public String putJson() {
        // Text of the root object; a node that is not an object gives "Json Error".
        return (selfNode.getJson());
    }

    boolean varMatch(String curPath, String data, JsonVar j) {
        boolean proceed = true;
        // A path equal to the child's tag delivers the value text and ends that child's walk.
        if (j != null && curPath.compareTo(j.tag) == 0) {
            j.setValue(data);
            proceed = false;
        }
        return proceed;
    }

    /**
     * Walks the keys depth-first, building paths from the parent path. With {"a":{"b":5}} and a
     * child tagged "/a/b", "/a" does not match and is entered, then "/a/b" matches and the child
     * gets "5". Returns false once a path matches or a JSON error occurs, which ends the walk.
     */
    boolean setJson(StringBuilder parentPath, JSONObject jsonobj, JsonVar var) {
        try {
            StringBuilder curPath = new StringBuilder();
            Iterator<String> it = jsonobj.keys();
            while (it.hasNext()) {
                String key = it.next();
                curPath.setLength(0);
                curPath.append(parentPath);
                curPath.append("/");
                curPath.append(key);
                Object value = jsonobj.get(key);

                if (varMatch(curPath.toString(), value.toString(), var)) {
                    if (value instanceof JSONObject) {
                        if (!setJson(curPath, (JSONObject) value, var))
                            return false;
                    }
                } else {
                    return false;
                }
            }
            return true;
        } catch (JSONException e) {
            Log.e("JsonVar", "set_json err, path:" + parentPath.toString() + ", " + jsonobj);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * One entry per path: tag is the full path, name is the key in the parent object prev, and obj
     * is the value held there, which is an object, an array or a string.
     */
    class JsonNode {
        String tag;
        String name;
        Object obj;
        JSONObject prev;

        JsonNode(String tag, String name, Object obj) {
            this.tag = tag;
            this.name = name;
            this.obj = obj;
        }

        /**
         * prev must have been set by addToNodeList. The text is reparsed to the node's kind so the
         * parent holds a real array or object, not a quoted string; null is ignored. The nodes
         * under a replaced object are moved to the new one.
         */
        void setValue(String value) {
            if (value != null) {
                try {
                    if (obj instanceof JSONArray)
                        obj = new JSONArray(value);
                    else if (obj instanceof JSONObject) {
                        JSONObject old = (JSONObject) obj;
                        obj = new JSONObject(value);
                        relink(old, (JSONObject) obj);
                    } else
                        obj = value;
                    prev.put(name, obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Points the nodes whose parent was old at cur. A node that cur lacks is put into it; a node
         * that is an object in both takes cur's, and its own nodes follow.
         */
        void relink(JSONObject old, JSONObject cur) throws JSONException {
            for (JsonNode n : nodeList) {
                // Nodes are matched by identity, since only the old instance marks the nodes to
                // move.
                if (n.prev == old) {
                    n.prev = cur;
                    Object o = cur.opt(n.name);
                    if (o == null) {
                        // Keeps a registered path in the tree even when the new object leaves it
                        // out.
                        cur.put(n.name, n.obj);
                    } else if (n.obj instanceof JSONObject && o instanceof JSONObject) {
                        JSONObject was = (JSONObject) n.obj;
                        n.obj = o;
                        relink(was, (JSONObject) o);
                    }
                }
            }
        }

        void put(String name, Object value) throws JSONException {
            // Ignored for nodes that are not objects.
            if (obj instanceof JSONObject) {
                JSONObject j = (JSONObject) obj;
                j.put(name, value);
            }
        }

        String getJson() {
            String json = "Json Error";
            if (obj instanceof JSONObject) {
                JSONObject j = (JSONObject) obj;
                json = j.toString();
            }
            return json;
        }
    }
}
