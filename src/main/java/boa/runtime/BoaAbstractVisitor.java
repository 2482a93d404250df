/*
 * Walks a project tree depth first: each visit calls preVisit, then visits the node's children in
 * list order, then calls postVisit. By default the hooks visit everything and do nothing, so a
 * subclass overrides only the levels it cares about. The levels run project, repository, revision,
 * changed file, namespace, declaration, method, statement and expression. Only the file level
 * reaches outside the record, fetching the AST through BoaAstIntrinsics, so its setup must run
 * before any walk. An exception thrown by any hook stops the whole walk.
 */
package boa.runtime;

import boa.functions.BoaAstIntrinsics;
import boa.types.Ast;
import boa.types.Code;
import boa.types.Diff;
import boa.types.Toplevel;

// Walks a project down to its expressions; a preVisit that returns false skips the node's children
// and its postVisit.
public abstract class BoaAbstractVisitor {
	/**
	 * Each default returns true, so every child is entered unless a subclass says otherwise.
	 */
	protected boolean preVisit(final Toplevel.Project node) throws Exception { return true; }
	protected boolean preVisit(final Code.CodeRepository node) throws Exception { return true; }
	protected boolean preVisit(final Code.Revision node) throws Exception { return true; }
	protected boolean preVisit(final Diff.ChangedFile node) throws Exception { return true; }
	protected boolean preVisit(final Ast.Namespace node) throws Exception { return true; }
	protected boolean preVisit(final Ast.Declaration node) throws Exception { return true; }
	protected boolean preVisit(final Ast.Method node) throws Exception { return true; }
	protected boolean preVisit(final Ast.Statement node) throws Exception { return true; }
	protected boolean preVisit(final Ast.Expression node) throws Exception { return true; }

	/**
	 * Runs only after all of a node's children are done, so a subclass can act here on whatever it
	 * gathered below.
	 */
	protected void postVisit(final Toplevel.Project node) throws Exception { }
	protected void postVisit(final Code.CodeRepository node) throws Exception { }
	protected void postVisit(final Code.Revision node) throws Exception { }
	protected void postVisit(final Diff.ChangedFile node) throws Exception { }
	protected void postVisit(final Ast.Namespace node) throws Exception { }
	protected void postVisit(final Ast.Declaration node) throws Exception { }
	protected void postVisit(final Ast.Method node) throws Exception { }
	protected void postVisit(final Ast.Statement node) throws Exception { }
	protected void postVisit(final Ast.Expression node) throws Exception { }

	public void visit(final Toplevel.Project node) throws Exception {
		if (preVisit(node)) {
			for (final Code.CodeRepository child : node.getCodeRepositoriesList())
				visit(child);
			postVisit(node);
		}
	}

	public void visit(final Code.CodeRepository node) throws Exception {
		if (preVisit(node)) {
			for (final Code.Revision child : node.getRevisionsList())
				visit(child);
			postVisit(node);
		}
	}

	public void visit(final Code.Revision node) throws Exception {
		if (preVisit(node)) {
			for (final Diff.ChangedFile child : node.getFilesList())
				visit(child);
			postVisit(node);
		}
	}

	// A file's children are the namespaces of its AST.
	public void visit(final Diff.ChangedFile node) throws Exception {
		if (preVisit(node)) {
			// The AST is looked up in the MapFile each time a file is visited; a file with no
			// stored AST yields an empty root, so the walk stops at the file.
			for (final Ast.Namespace child : BoaAstIntrinsics.getast(node).getNamespacesList())
				visit(child);
			postVisit(node);
		}
	}

	public void visit(final Ast.Namespace node) throws Exception {
		if (preVisit(node)) {
			for (final Ast.Declaration child : node.getDeclarationsList())
				visit(child);
			postVisit(node);
		}
	}

	public void visit(final Ast.Declaration node) throws Exception {
		if (preVisit(node)) {
			for (final Ast.Method child : node.getMethodsList())
				visit(child);
			postVisit(node);
		}
	}

	public void visit(final Ast.Method node) throws Exception {
		if (preVisit(node)) {
			for (final Ast.Statement child : node.getStatementsList())
				visit(child);
			postVisit(node);
		}
	}

	public void visit(final Ast.Statement node) throws Exception {
		if (preVisit(node)) {
			// All of a statement's nested statements are walked before any of its own expressions.
			for (final Ast.Statement child : node.getStatementsList())
				visit(child);
			for (final Ast.Expression child : node.getExpressionsList())
				visit(child);
			postVisit(node);
		}
	}

	public void visit(final Ast.Expression node) throws Exception {
		if (preVisit(node)) {
			// Method arguments are walked before the other sub-expressions of the same node.
			for (final Ast.Expression child : node.getMethodArgsList())
				visit(child);
			for (final Ast.Expression child : node.getExpressionsList())
				visit(child);
			postVisit(node);
		}
	}
}
