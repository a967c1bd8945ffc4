package co.paralleluniverse.db.tree;

public interface TreeVisitor<T> {
    void visitNode(Object info, int level);

    void visitChild(Object info, int level);

    void visitElement(Object info, int level, T elem);
}
