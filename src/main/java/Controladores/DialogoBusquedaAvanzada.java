/*
 * Shows a modal Swing dialog that collects an advanced search: a scope chosen from a combo box, a
 * table of numbered conditions (field, operator, value), and a logical expression that refers to
 * those condition numbers. The static mostrar builds the dialog and calls configurar to load the
 * scopes and fields and reset the table to one row. It then blocks in setVisible until the dialog
 * is disposed. Adding, removing or resetting rows renumbers them and rewrites the expression as
 * every number joined by " Y ", overwriting any hand edits. On execute, aceptar validates every
 * row and the expression, stores an immutable Resultado and sets aceptado. mostrar returns that
 * result only when aceptado is true, and null otherwise.
 */
package Controladores;

import Modelo.Busqueda.ExpresionLogicaBusqueda;
import Modelo.Busqueda.OperadorBusquedaAvanzada;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.table.DefaultTableModel;

/**
 * Ventana de búsqueda avanzada de BELDELOR.
 * Toda condición nueva se encadena con Y y la expresión lógica es editable para
 * permitir combinaciones mediante O, EXCLUIR y paréntesis.
 */
public final class DialogoBusquedaAvanzada extends javax.swing.JDialog {

	/**
	 * One validated table row. The private constructor means only aceptar creates these, and only
	 * after the field is non-empty and the operator's value requirement is met.
	 */
	public static final class FilaCondicion {
		private final String campo;
		private final OperadorBusquedaAvanzada operador;
		private final String valor;

		private FilaCondicion(String campo, OperadorBusquedaAvanzada operador, String valor) {
			this.campo = campo;
			this.operador = operador;
			this.valor = valor;
		}

		public String getCampo() {
			return campo;
		}

		public OperadorBusquedaAvanzada getOperador() {
			return operador;
		}

		public String getValor() {
			return valor;
		}
	}

	/**
	 * Snapshot returned by mostrar. indiceAlcance indexes the alcances array given to mostrar, and
	 * the condition at list position i is the one the expression calls i+1.
	 */
	public static final class Resultado {
		private final int indiceAlcance;
		private final List<FilaCondicion> condiciones;
		private final String expresion;

		private Resultado(int indiceAlcance, List<FilaCondicion> condiciones, String expresion) {
			this.indiceAlcance = indiceAlcance;
			// The rows are copied into a fresh list before being wrapped, so later changes to the
			// caller's list do not show through this view.
			this.condiciones = Collections.unmodifiableList(new ArrayList<>(condiciones));
			// A null expression becomes "", and any other expression is stored trimmed.
			this.expresion = expresion == null ? "" : expresion.trim();
		}

		public int getIndiceAlcance() {
			return indiceAlcance;
		}

		public List<FilaCondicion> getCondiciones() {
			return condiciones;
		}

		public String getExpresion() {
			return expresion;
		}
	}

	/**
	 * Defensive copy of the fields passed to configurar. It stays empty until then, and
	 * agregarCondicionInterna takes its first entry as the default field of each new row.
	 */
	private String[] campos = new String[0];
	/**
	 * Set only together with aceptado in aceptar. Cancel clears both, and closing the window
	 * (DISPOSE_ON_CLOSE) leaves aceptado false, so mostrar returns null in both cases.
	 */
	private Resultado resultado;
	private boolean aceptado;

	/**
	 * APPLICATION_MODAL makes setVisible in mostrar block until dispose. initComponents must run
	 * first because configurarTabla and setDefaultButton use its components. With btnEjecutar as
	 * the default button, Enter triggers the search.
	 */
	private DialogoBusquedaAvanzada(java.awt.Window propietario) {
		super(propietario, ModalityType.APPLICATION_MODAL);
		initComponents();
		this.resultado = null;
		this.aceptado = false;
		configurarTabla();
		getRootPane().setDefaultButton(btnEjecutar);
		pack();
		setLocationRelativeTo(propietario);
	}

	/**
	 * With a null padre the dialog has no owner. The call returns only after the dialog is
	 * disposed, giving the Resultado on execute and null on cancel or close.
	 */
	public static Resultado mostrar(java.awt.Component padre, String[] alcances, int indiceAlcance,
			String[] campos) {
		java.awt.Window propietario = padre == null ? null
				: javax.swing.SwingUtilities.getWindowAncestor(padre);
		DialogoBusquedaAvanzada dialogo = new DialogoBusquedaAvanzada(propietario);
		dialogo.configurar(alcances, indiceAlcance, campos);
		dialogo.setVisible(true);
		return dialogo.aceptado ? dialogo.resultado : null;
	}

	/**
	 * Null arrays are treated as empty. The table is emptied and refilled with one default row, so
	 * the expression becomes "1".
	 */
	private void configurar(String[] alcances, int indiceAlcance, String[] camposDisponibles) {
		String[] alcancesSeguros = alcances == null ? new String[0] : alcances;
		this.campos = camposDisponibles == null ? new String[0] : camposDisponibles.clone();
		cmbAlcance.setModel(new DefaultComboBoxModel<>(alcancesSeguros));
		// An out-of-range index, such as 5 with 3 scopes, is ignored, and the model's own initial
		// selection stays; for a non-empty array that is the first item.
		if (indiceAlcance >= 0 && indiceAlcance < cmbAlcance.getItemCount()) {
			cmbAlcance.setSelectedIndex(indiceAlcance);
		}

		// These editors limit columns 1 and 2 to the given fields and the operator texts. With no
		// fields the combo has no choices, the row's field is "", and aceptar rejects it.
		JComboBox<String> editorCampos = new JComboBox<>(campos);
		JComboBox<String> editorOperadores = new JComboBox<>(textosOperadores());
		tblCondiciones.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(editorCampos));
		tblCondiciones.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(editorOperadores));

		// Drops the placeholder row from initComponents, whose field is "", so the row that
		// replaces it starts with the first real field.
		DefaultTableModel modelo = modeloCondiciones();
		modelo.setRowCount(0);
		agregarCondicionInterna();
		regenerarExpresionAnd();
	}

	private void configurarTabla() {
		tblCondiciones.getTableHeader().setReorderingAllowed(false);
		javax.swing.table.TableColumnModel columnas = tblCondiciones.getColumnModel();
		// The widths apply only when all four columns exist.
		if (columnas.getColumnCount() >= 4) {
			columnas.getColumn(0).setPreferredWidth(40);
			columnas.getColumn(0).setMaxWidth(55);
			columnas.getColumn(1).setPreferredWidth(190);
			columnas.getColumn(2).setPreferredWidth(180);
			columnas.getColumn(3).setPreferredWidth(300);
		}
	}

	private DefaultTableModel modeloCondiciones() {
		return (DefaultTableModel) tblCondiciones.getModel();
	}

	/**
	 * Lists the texts in enum declaration order. aceptar maps them back with desdeTexto, so the
	 * texts shown in the editor must be the ones desdeTexto accepts.
	 */
	private String[] textosOperadores() {
		OperadorBusquedaAvanzada[] operadores = OperadorBusquedaAvanzada.values();
		String[] textos = new String[operadores.length];
		for (int i = 0; i < operadores.length; i++) {
			textos[i] = operadores[i].getTextoVisible();
		}
		return textos;
	}

	/**
	 * numero is both the 1-based label in column 0 and, minus one, the new row's index. With 2
	 * rows it adds label 3 at index 2 and selects it. The new row is selected so that btnQuitar
	 * removes it unless another row is chosen. Defaults are the first field (or ""), CONTIENE and
	 * an empty value.
	 */
	private void agregarCondicionInterna() {
		DefaultTableModel modelo = modeloCondiciones();
		int numero = modelo.getRowCount() + 1;
		String campo = campos.length == 0 ? "" : campos[0];
		modelo.addRow(new Object[]{numero, campo,
				OperadorBusquedaAvanzada.CONTIENE.getTextoVisible(), ""});
		tblCondiciones.setRowSelectionInterval(numero - 1, numero - 1);
	}

	/**
	 * Rewrites column 0 as 1..n after a removal, so labels match the positions the expression
	 * refers to. Removing row 2 of 3 turns the old 3 into 2.
	 */
	private void regenerarNumeracion() {
		DefaultTableModel modelo = modeloCondiciones();
		for (int i = 0; i < modelo.getRowCount(); i++) {
			modelo.setValueAt(i + 1, i, 0);
		}
	}

	/**
	 * Three rows give "1 Y 2 Y 3". Zero rows would give "", but every caller leaves at least one
	 * row first.
	 */
	private void regenerarExpresionAnd() {
		int cantidad = modeloCondiciones().getRowCount();
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= cantidad; i++) {
			if (sb.length() > 0) {
				sb.append(" Y ");
			}
			sb.append(i);
		}
		txtExpresion.setText(sb.toString());
	}

	/**
	 * Commits a cell that is still being edited, so the model holds the typed value before rows
	 * are read, added or removed; otherwise aceptar would read the value from before the edit.
	 */
	private void detenerEdicion() {
		if (tblCondiciones.isEditing() && tblCondiciones.getCellEditor() != null) {
			tblCondiciones.getCellEditor().stopCellEditing();
		}
	}

	/**
	 * Checks run in order: scope, at least one row, each row's field and value, then the
	 * expression. Any IllegalArgumentException, including one raised by desdeTexto or compilar, is
	 * shown as a warning, and the dialog stays open with nothing stored.
	 */
	private void aceptar() {
		detenerEdicion();
		try {
			if (cmbAlcance.getSelectedIndex() < 0) {
				throw new IllegalArgumentException("Debe seleccionar una tabla / alcance.");
			}
			DefaultTableModel modelo = modeloCondiciones();
			if (modelo.getRowCount() <= 0) {
				throw new IllegalArgumentException("Debe definir al menos una condición.");
			}

			List<FilaCondicion> filas = new ArrayList<>();
			for (int i = 0; i < modelo.getRowCount(); i++) {
				String campo = texto(modelo.getValueAt(i, 1));
				String operadorTexto = texto(modelo.getValueAt(i, 2));
				String valor = texto(modelo.getValueAt(i, 3));
				// The number in the message is i+1, matching the label in column 0 and the number
				// used in the expression.
				if (campo.isEmpty()) {
					throw new IllegalArgumentException("La condición " + (i + 1) + " no tiene campo.");
				}
				OperadorBusquedaAvanzada operador = OperadorBusquedaAvanzada.desdeTexto(operadorTexto);
				// A blank value is allowed only when the operator does not require one.
				if (operador.isRequiereValor() && valor.isEmpty()) {
					throw new IllegalArgumentException("La condición " + (i + 1) + " requiere un valor.");
				}
				filas.add(new FilaCondicion(campo, operador, valor));
			}

			String expresion = txtExpresion.getText() == null ? "" : txtExpresion.getText().trim();
			// The expression is compiled against the row count, so it can refer to conditions
			// 1..n. The compiled form is discarded, and the call serves only as validation before
			// the text is stored.
			ExpresionLogicaBusqueda.compilar(expresion, filas.size());
			resultado = new Resultado(cmbAlcance.getSelectedIndex(), filas, expresion);
			// aceptado is set before dispose, so mostrar sees it once setVisible returns.
			aceptado = true;
			dispose();
		} catch (IllegalArgumentException ex) {
			javax.swing.JOptionPane.showMessageDialog(this, ex.getMessage(),
					"BELDELOR - Búsqueda avanzada", javax.swing.JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Cells hold Integer or String values. null becomes "", and anything else becomes its string
	 * form, trimmed.
	 */
	private String texto(Object valor) {
		return valor == null ? "" : String.valueOf(valor).trim();
	}

	/**
	 * Builds and lays out the components. The table starts with one placeholder row that
	 * configurar replaces. Font style 1 is bold and 2 is italic.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		lblIntro = new javax.swing.JLabel();
		lblAlcance = new javax.swing.JLabel();
		cmbAlcance = new javax.swing.JComboBox<>();
		scrollCondiciones = new javax.swing.JScrollPane();
		tblCondiciones = new javax.swing.JTable();
		btnAgregar = new javax.swing.JButton();
		btnQuitar = new javax.swing.JButton();
		btnLimpiar = new javax.swing.JButton();
		lblExpresion = new javax.swing.JLabel();
		txtExpresion = new javax.swing.JTextField();
		lblAyuda = new javax.swing.JLabel();
		panelBotones = new javax.swing.JPanel();
		btnEjecutar = new javax.swing.JButton();
		btnCancelar = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("BELDELOR - Búsqueda avanzada");
		setMinimumSize(new java.awt.Dimension(820, 500));
		setModal(true);

		lblIntro.setFont(new java.awt.Font("Arial", 1, 12));
		lblIntro.setText("Combine condiciones por columna y defina la expresión lógica que debe cumplir cada evento.");

		lblAlcance.setFont(new java.awt.Font("Arial", 0, 12));
		lblAlcance.setText("Tabla / alcance:");

		cmbAlcance.setFont(new java.awt.Font("Arial", 0, 12));

		scrollCondiciones.setBorder(javax.swing.BorderFactory.createTitledBorder("CONDICIONES"));

		tblCondiciones.setFont(new java.awt.Font("Arial", 0, 12));
		tblCondiciones.setModel(new javax.swing.table.DefaultTableModel(
			new Object [][] {
				{Integer.valueOf(1), "", "Contiene", ""}
			},
			new String [] {
				"#", "Campo", "Operador", "Valor"
			}
		) {
			// Column 0 is read-only, so the numbering is maintained only by
			// agregarCondicionInterna and regenerarNumeracion.
			boolean[] canEdit = new boolean [] {
				false, true, true, true
			};

			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit [columnIndex];
			}
		});
		tblCondiciones.setRowHeight(25);
		// Single selection makes btnQuitar remove at most one row.
		tblCondiciones.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
		tblCondiciones.getTableHeader().setReorderingAllowed(false);
		scrollCondiciones.setViewportView(tblCondiciones);

		btnAgregar.setFont(new java.awt.Font("Arial", 0, 12));
		btnAgregar.setText("AGREGAR CONDICIÓN");
		btnAgregar.addActionListener(this::btnAgregarActionPerformed);

		btnQuitar.setFont(new java.awt.Font("Arial", 0, 12));
		btnQuitar.setText("QUITAR CONDICIÓN");
		btnQuitar.addActionListener(this::btnQuitarActionPerformed);

		btnLimpiar.setFont(new java.awt.Font("Arial", 0, 12));
		btnLimpiar.setText("RESTABLECER");
		btnLimpiar.addActionListener(this::btnLimpiarActionPerformed);

		lblExpresion.setFont(new java.awt.Font("Arial", 1, 12));
		lblExpresion.setText("Expresión lógica:");

		txtExpresion.setFont(new java.awt.Font("Consolas", 0, 12));
		// Matches the single placeholder row; configurar overwrites it.
		txtExpresion.setText("1");

		lblAyuda.setFont(new java.awt.Font("Arial", 2, 11));
		lblAyuda.setText("Ejemplo: 1 Y EXCLUIR (2 O 3). Prioridad: EXCLUIR, Y, O; use paréntesis para agrupar.");

		btnEjecutar.setFont(new java.awt.Font("Arial", 1, 12));
		btnEjecutar.setText("EJECUTAR BÚSQUEDA");
		btnEjecutar.addActionListener(this::btnEjecutarActionPerformed);

		btnCancelar.setFont(new java.awt.Font("Arial", 0, 12));
		btnCancelar.setText("CANCELAR");
		btnCancelar.addActionListener(this::btnCancelarActionPerformed);

		javax.swing.GroupLayout panelBotonesLayout = new javax.swing.GroupLayout(panelBotones);
		panelBotones.setLayout(panelBotonesLayout);
		panelBotonesLayout.setHorizontalGroup(
			panelBotonesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelBotonesLayout.createSequentialGroup()
				.addGap(0, 0, Short.MAX_VALUE)
				.addComponent(btnEjecutar, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(btnCancelar, javax.swing.GroupLayout.PREFERRED_SIZE, 120, javax.swing.GroupLayout.PREFERRED_SIZE))
		);
		panelBotonesLayout.setVerticalGroup(
			panelBotonesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(panelBotonesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
				.addComponent(btnEjecutar, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addComponent(btnCancelar, javax.swing.GroupLayout.PREFERRED_SIZE, 30, javax.swing.GroupLayout.PREFERRED_SIZE))
		);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(lblIntro, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(lblAlcance)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cmbAlcance, javax.swing.GroupLayout.PREFERRED_SIZE, 360, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(0, 0, Short.MAX_VALUE))
					.addComponent(scrollCondiciones)
					.addGroup(layout.createSequentialGroup()
						.addComponent(btnAgregar, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnQuitar, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(btnLimpiar, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
						.addGap(0, 0, Short.MAX_VALUE))
					.addComponent(lblExpresion)
					.addComponent(txtExpresion)
					.addComponent(lblAyuda, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(panelBotones, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(lblIntro)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(lblAlcance)
					.addComponent(cmbAlcance, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(scrollCondiciones, javax.swing.GroupLayout.DEFAULT_SIZE, 235, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
					.addComponent(btnAgregar, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(btnQuitar, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
					.addComponent(btnLimpiar, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(lblExpresion)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(txtExpresion, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(lblAyuda)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(panelBotones, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);

		// The constructor packs again after configurarTabla changes the column widths.
		pack();
	}// </editor-fold>//GEN-END:initComponents

	/**
	 * Commits any pending edit, appends a default row and resets the expression to every condition
	 * joined by Y.
	 */
	private void btnAgregarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAgregarActionPerformed
		detenerEdicion();
		agregarCondicionInterna();
		regenerarExpresionAnd();
	}//GEN-LAST:event_btnAgregarActionPerformed

	/**
	 * Removes the selected row, or the last row when none is selected. If the table becomes empty,
	 * a default row is added so it never stays empty. Removing the only row leaves a fresh row 1
	 * and the expression "1".
	 */
	private void btnQuitarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnQuitarActionPerformed
		detenerEdicion();
		DefaultTableModel modelo = modeloCondiciones();
		int fila = tblCondiciones.getSelectedRow();
		if (fila < 0 && modelo.getRowCount() > 0) {
			fila = modelo.getRowCount() - 1;
		}
		if (fila >= 0) {
			modelo.removeRow(fila);
		}
		if (modelo.getRowCount() == 0) {
			agregarCondicionInterna();
		}
		regenerarNumeracion();
		regenerarExpresionAnd();
	}//GEN-LAST:event_btnQuitarActionPerformed

	/**
	 * Clears all rows, then leaves one default row with the expression "1".
	 */
	private void btnLimpiarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnLimpiarActionPerformed
		detenerEdicion();
		modeloCondiciones().setRowCount(0);
		agregarCondicionInterna();
		regenerarExpresionAnd();
	}//GEN-LAST:event_btnLimpiarActionPerformed

	private void btnEjecutarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnEjecutarActionPerformed
		aceptar();
	}//GEN-LAST:event_btnEjecutarActionPerformed

	/**
	 * Clears both result fields before closing, so mostrar returns null.
	 */
	private void btnCancelarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelarActionPerformed
		aceptado = false;
		resultado = null;
		dispose();
	}//GEN-LAST:event_btnCancelarActionPerformed


	/**
	 * Created in initComponents; configurar, aceptar and the button handlers read and change them
	 * afterwards.
	 */
	private javax.swing.JButton btnAgregar;
	private javax.swing.JButton btnCancelar;
	private javax.swing.JButton btnEjecutar;
	private javax.swing.JButton btnLimpiar;
	private javax.swing.JButton btnQuitar;
	private javax.swing.JComboBox<String> cmbAlcance;
	private javax.swing.JLabel lblAlcance;
	private javax.swing.JLabel lblAyuda;
	private javax.swing.JLabel lblExpresion;
	private javax.swing.JLabel lblIntro;
	private javax.swing.JPanel panelBotones;
	private javax.swing.JScrollPane scrollCondiciones;
	private javax.swing.JTable tblCondiciones;
	private javax.swing.JTextField txtExpresion;

}
