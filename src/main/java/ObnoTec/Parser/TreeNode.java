package ObnoTec.Parser;

import java.util.Vector;

/**
 * A node of a storage tree: a named storage with child nodes, or a named stream with its bytes.
 */
public class TreeNode {

    private String name;
    private byte[] data;
    private Vector<TreeNode> children = new Vector<>();

    public TreeNode(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    /**
     * The stream's bytes, or null for a storage.
     */
    public byte[] getData() {
        return data;
    }

    public Vector<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }
}
