package ValdeTor;

import Herramientas.AjustePantallaBELDELOR;
import Modelo.ReglaTemporalImportacion;
import Modelo.TipoFuenteImportacionUniversal;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Five-step import wizard dialog: origin, structure, field assignment, rules, and validation with
 * import. Each step is one tab of tabPasos. initComponents only builds the widgets and wires them;
 * every behaviour lives in the handler methods it names.
 */
public class DialogoImportacionUniversal extends javax.swing.JDialog
{
    private JButton btnAgregarAbonadoObjetivo;
    private JButton btnAgregarArchivos;
    private JButton btnAgregarDireccion;
    private JButton btnAgregarRelacion;
    private JButton btnAgregarTipo;
    private JButton btnAtras;
    private JButton btnCancelarArchivo;
    private JButton btnCancelarTodo;
    private JButton btnCargarConfiguracion;
    private JButton btnCerrar;
    private JButton btnDetectarRelaciones;
    private JButton btnEditarAbonadoObjetivo;
    private JButton btnEliminarAbonadoObjetivo;
    private JButton btnGuardarComo;
    private JButton btnGuardarConfiguracion;
    private JButton btnImportar;
    private JButton btnNuevaConfiguracion;
    private JButton btnProponerMapeos;
    private JButton btnQuitarArchivo;
    private JButton btnQuitarDireccion;
    private JButton btnQuitarRelacion;
    private JButton btnQuitarTipo;
    private JButton btnSiguiente;
    private JButton btnValidar;
    private JCheckBox chkCruceMedianoche;
    private JCheckBox chkValidarFinDuracion;
    private JComboBox<ReglaTemporalImportacion.ModoFin> cmbModoFin;
    private JComboBox<ReglaTemporalImportacion.ModoInicio> cmbModoInicio;
    private JComboBox<TipoFuenteImportacionUniversal> cmbTipoFuente;
    private JComboBox<ReglaTemporalImportacion.UnidadDuracion> cmbUnidadDuracion;
    private JLabel lblArchivoReferencia;
    private JLabel lblAyudaCampos;
    private JLabel lblAyudaClasificacion;
    private JLabel lblAyudaDatosGenerales;
    private JLabel lblAyudaDireccion;
    private JLabel lblAyudaEstructura;
    private JLabel lblAyudaReglas;
    private JLabel lblAyudaTipoEvento;
    private JLabel lblCausaImportacion;
    private JLabel lblDetalleEstructura;
    private JLabel lblEmpresaImportacion;
    private JLabel lblEstadoGeneral;
    private JLabel lblModoFin;
    private JLabel lblModoInicio;
    private JLabel lblNombreConfiguracion;
    private JLabel lblPasoActual;
    private JLabel lblProgreso;
    private JLabel lblSubtitulo;
    private JLabel lblTipoFuente;
    private JLabel lblTolerancia;
    private JLabel lblUnidadDuracion;
    private JList listaAbonadosObjetivo;
    private JList<File> listaArchivos;
    private JPanel panelArchivos;
    private JPanel panelCabecera;
    private JPanel panelCabeceraCampos;
    private JPanel panelClasificacion;
    private JPanel panelConfiguracion;
    private JPanel panelDatosGenerales;
    private JPanel panelDetalleValidacion;
    private JPanel panelDireccion;
    private JPanel panelHojasOrigen;
    private JPanel panelModoIncorporacion;
    private JPanel panelNavegacion;
    private JPanel panelPasoCampos;
    private JPanel panelPasoEstructura;
    private JPanel panelPasoOrigen;
    private JPanel panelPasoReglas;
    private JPanel panelPasoValidacion;
    private JPanel panelRelaciones;
    private JPanel panelTablaEstructura;
    private JPanel panelTemporal;
    private JPanel panelTipoEvento;
    private JPanel panelTipoFuente;
    private JPanel panelTrabajo;
    private JPanel panelVistaEstructura;
    private JProgressBar progressBar;
    private JRadioButton rbAbonadosObjetivo;
    private JRadioButton rbExtraerAbonadosArchivo;
    private JRadioButton rbAgregarDataset;
    private JRadioButton rbReemplazarDataset;
    private JRadioButton rbSinClasificacion;
    private JScrollPane scrollAbonadosObjetivo;
    private JScrollPane scrollArchivos;
    private JScrollPane scrollDireccion;
    private JScrollPane scrollEstructuraHojas;
    private JScrollPane scrollHojasOrigen;
    private JScrollPane scrollMuestras;
    private JScrollPane scrollRelaciones;
    private JScrollPane scrollResumenArchivos;
    private JScrollPane scrollResumenValidacion;
    private JScrollPane scrollTipoEvento;
    private JScrollPane scrollVistaEstructura;
    private JSpinner spnToleranciaSegundos;
    private JTabbedPane tabHojasCampos;
    private JScrollPane scrollPasoOrigen;
    private JScrollPane scrollPasoEstructura;
    private JScrollPane scrollPasoCampos;
    private JScrollPane scrollPasoReglas;
    private JScrollPane scrollPasoValidacion;
    private JTabbedPane tabPasos;
    private JTabbedPane tabReglas;
    private JTable tblDireccion;
    private JTable tblEstructuraHojas;
    private JTable tblHojasOrigen;
    private JTable tblMuestras;
    private JTable tblRelaciones;
    private JTable tblResumenArchivos;
    private JTable tblTipoEvento;
    private JTable tblVistaEstructura;

    /**
     * Builds every widget, hooks each event to its named handler and lays out the five steps. All
     * components are constructed at the top, before any text, listener or layout is set. That way
     * a listener that fires during setup, such as tabPasos on its first addTab, already finds
     * every field non-null. Moving a constructor below the first layout that uses it would make
     * that layout fail.
     */
    private void initComponents()
    {
        panelCabecera = new JPanel();
        lblSubtitulo = new JLabel();
        panelConfiguracion = new JPanel();
        lblNombreConfiguracion = new JLabel();
        txtNombreConfiguracion = new JTextField();
        btnNuevaConfiguracion = new JButton();
        btnCargarConfiguracion = new JButton();
        btnGuardarConfiguracion = new JButton();
        btnGuardarComo = new JButton();
        tabPasos = new JTabbedPane();
        // Each step is a panel placed inside its own scroll pane, and the scroll pane, not the
        // panel, becomes the tab. This is what lets a small dialog still reach every control of a
        // step.
        scrollPasoOrigen = AjustePantallaBELDELOR.crearDesplazamiento();
        panelPasoOrigen = AjustePantallaBELDELOR.crearPasoDesplazable();
        panelArchivos = new JPanel();
        lblArchivoReferencia = new JLabel();
        scrollArchivos = new JScrollPane();
        listaArchivos = new JList<>();
        btnAgregarArchivos = new JButton();
        btnQuitarArchivo = new JButton();
        panelHojasOrigen = new JPanel();
        scrollHojasOrigen = new JScrollPane();
        tblHojasOrigen = new JTable();
        panelDatosGenerales = new JPanel();
        lblEmpresaImportacion = new JLabel();
        txtEmpresaImportacion = new JTextField();
        lblCausaImportacion = new JLabel();
        txtCausaImportacion = new JTextField();
        lblAyudaDatosGenerales = new JLabel();
        panelClasificacion = new JPanel();
        rbAbonadosObjetivo = new JRadioButton();
        rbExtraerAbonadosArchivo = new JRadioButton();
        rbSinClasificacion = new JRadioButton();
        lblAyudaClasificacion = new JLabel();
        scrollAbonadosObjetivo = new JScrollPane();
        listaAbonadosObjetivo = new JList<>();
        btnAgregarAbonadoObjetivo = new JButton();
        btnEditarAbonadoObjetivo = new JButton();
        btnEliminarAbonadoObjetivo = new JButton();
        panelRelaciones = new JPanel();
        scrollRelaciones = new JScrollPane();
        tblRelaciones = new JTable();
        btnDetectarRelaciones = new JButton();
        btnAgregarRelacion = new JButton();
        btnQuitarRelacion = new JButton();
        scrollPasoEstructura = AjustePantallaBELDELOR.crearDesplazamiento();
        panelPasoEstructura = AjustePantallaBELDELOR.crearPasoDesplazable();
        panelTablaEstructura = new JPanel();
        lblAyudaEstructura = new JLabel();
        scrollEstructuraHojas = new JScrollPane();
        tblEstructuraHojas = new JTable();
        panelVistaEstructura = new JPanel();
        lblDetalleEstructura = new JLabel();
        scrollVistaEstructura = new JScrollPane();
        tblVistaEstructura = new JTable();
        scrollPasoCampos = AjustePantallaBELDELOR.crearDesplazamiento();
        panelPasoCampos = AjustePantallaBELDELOR.crearPasoDesplazable();
        panelCabeceraCampos = new JPanel();
        lblAyudaCampos = new JLabel();
        btnProponerMapeos = new JButton();
        tabHojasCampos = new JTabbedPane();
        scrollPasoReglas = AjustePantallaBELDELOR.crearDesplazamiento();
        panelPasoReglas = AjustePantallaBELDELOR.crearPasoDesplazable();
        panelTipoFuente = new JPanel();
        lblTipoFuente = new JLabel();
        cmbTipoFuente = new JComboBox<>();
        lblAyudaReglas = new JLabel();
        tabReglas = new JTabbedPane();
        panelTemporal = new JPanel();
        lblModoInicio = new JLabel();
        cmbModoInicio = new JComboBox<>();
        lblModoFin = new JLabel();
        cmbModoFin = new JComboBox<>();
        lblUnidadDuracion = new JLabel();
        cmbUnidadDuracion = new JComboBox<>();
        chkCruceMedianoche = new JCheckBox();
        chkValidarFinDuracion = new JCheckBox();
        lblTolerancia = new JLabel();
        spnToleranciaSegundos = new JSpinner();
        panelDireccion = new JPanel();
        lblAyudaDireccion = new JLabel();
        scrollDireccion = new JScrollPane();
        tblDireccion = new JTable();
        btnAgregarDireccion = new JButton();
        btnQuitarDireccion = new JButton();
        panelTipoEvento = new JPanel();
        lblAyudaTipoEvento = new JLabel();
        scrollTipoEvento = new JScrollPane();
        tblTipoEvento = new JTable();
        btnAgregarTipo = new JButton();
        btnQuitarTipo = new JButton();
        scrollPasoValidacion = AjustePantallaBELDELOR.crearDesplazamiento();
        panelPasoValidacion = AjustePantallaBELDELOR.crearPasoDesplazable();
        panelModoIncorporacion = new JPanel();
        rbAgregarDataset = new JRadioButton();
        rbReemplazarDataset = new JRadioButton();
        panelTrabajo = new JPanel();
        btnValidar = new JButton();
        btnCancelarArchivo = new JButton();
        btnCancelarTodo = new JButton();
        progressBar = new JProgressBar();
        lblProgreso = new JLabel();
        scrollResumenArchivos = new JScrollPane();
        tblResumenArchivos = new JTable();
        panelDetalleValidacion = new JPanel();
        scrollResumenValidacion = new JScrollPane();
        txtResumenValidacion = new JTextArea();
        scrollMuestras = new JScrollPane();
        tblMuestras = new JTable();
        panelNavegacion = new JPanel();
        lblEstadoGeneral = new JLabel();
        lblPasoActual = new JLabel();
        btnAtras = new JButton();
        btnSiguiente = new JButton();
        btnImportar = new JButton();
        btnCerrar = new JButton();
        // El cierre lo decide formWindowClosing.
        setDefaultCloseOperation(0);
        setTitle("BELDELOR - Importador Asistido Universal");
        // The minimum is far below the 1110×910 preferred size. Step content sits in scroll panes
        // and tabPasos may shrink to height 0, so a small dialog scrolls its steps instead of
        // clipping them.
        setMinimumSize(new Dimension(560, 360));
        // The final pack() uses this fixed preferred size, so the dialog opens at 1110×910 however
        // large the laid-out content is.
        setPreferredSize(new Dimension(1110, 910));
        // Close operation 0 is DO_NOTHING_ON_CLOSE, so closing from the title bar only reaches
        // this listener. The dialog stays open unless formWindowClosing hides or disposes it.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent evt)
            {
                DialogoImportacionUniversal.this.formWindowClosing(evt);
            }
        });
        lblSubtitulo.setText("Defina el origen, la estructura, los campos y las reglas; valide y reci\u00e9n entonces importe.");
        panelConfiguracion.setBorder(BorderFactory.createTitledBorder("CONFIGURACI\u00d3N DE IMPORTACI\u00d3N"));
        lblNombreConfiguracion.setText("Nombre:");
        txtNombreConfiguracion.setText("Nueva configuraci\u00f3n");
        btnNuevaConfiguracion.setText("NUEVA");
        btnNuevaConfiguracion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnNuevaConfiguracionActionPerformed(evt);
            }
        });
        btnCargarConfiguracion.setText("CARGAR");
        btnCargarConfiguracion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnCargarConfiguracionActionPerformed(evt);
            }
        });
        btnGuardarConfiguracion.setText("GUARDAR");
        btnGuardarConfiguracion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnGuardarConfiguracionActionPerformed(evt);
            }
        });
        btnGuardarComo.setText("EXPORTAR / GUARDAR COMO");
        btnGuardarComo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnGuardarComoActionPerformed(evt);
            }
        });
        GroupLayout panelConfiguracionLayout = new GroupLayout(panelConfiguracion);
        panelConfiguracion.setLayout(panelConfiguracionLayout);
        // Name field: minimum 48, preferred 550, maximum 32767 (Short.MAX_VALUE, i.e. unbounded).
        // It takes all spare width while the four buttons keep their preferred size. In all these
        // layouts -1 is GroupLayout.DEFAULT_SIZE and -2 is PREFERRED_SIZE.
        panelConfiguracionLayout.setHorizontalGroup(panelConfiguracionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelConfiguracionLayout.createSequentialGroup().addContainerGap()
                .addComponent(lblNombreConfiguracion).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtNombreConfiguracion, 48, 550, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnNuevaConfiguracion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnCargarConfiguracion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnGuardarConfiguracion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnGuardarComo)
                .addContainerGap(12, 32767)));
        panelConfiguracionLayout.setVerticalGroup(panelConfiguracionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelConfiguracionLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelConfiguracionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblNombreConfiguracion).addComponent(txtNombreConfiguracion, -2, -1, -2)
                .addComponent(btnNuevaConfiguracion).addComponent(btnCargarConfiguracion)
                .addComponent(btnGuardarConfiguracion).addComponent(btnGuardarComo)).addContainerGap()));
        GroupLayout panelCabeceraLayout = new GroupLayout(panelCabecera);
        panelCabecera.setLayout(panelCabeceraLayout);
        // lblSubtitulo has minimum width 0, so a narrow dialog cuts the subtitle instead of
        // forcing the header wider.
        panelCabeceraLayout.setHorizontalGroup(panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelCabeceraLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(panelConfiguracion, -1, -1, 32767)
                .addGroup(panelCabeceraLayout.createSequentialGroup().addComponent(lblSubtitulo, 0, -1, 32767)
                .addContainerGap()))));
        panelCabeceraLayout.setVerticalGroup(panelCabeceraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelCabeceraLayout.createSequentialGroup().addContainerGap().addComponent(lblSubtitulo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(panelConfiguracion, -2, -1, -2)
                .addContainerGap()));
        // Registered before any tab is added. Adding the first tab selects it and fires this
        // listener, so tabPasosStateChanged already runs once inside initComponents, before the
        // dialog is shown.
        tabPasos.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent evt)
            {
                DialogoImportacionUniversal.this.tabPasosStateChanged(evt);
            }
        });
        panelArchivos.setBorder(BorderFactory.createTitledBorder("ARCHIVOS A PROCESAR"));
        lblArchivoReferencia.setText("Seleccione al menos un archivo Excel.");
        // List selection events also arrive while the selection is still adjusting
        // (getValueIsAdjusting true). A single mouse click can therefore call
        // listaArchivosValueChanged more than once.
        listaArchivos.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent evt)
            {
                DialogoImportacionUniversal.this.listaArchivosValueChanged(evt);
            }
        });
        scrollArchivos.setViewportView(listaArchivos);
        btnAgregarArchivos.setText("AGREGAR XLS / XLSX");
        btnAgregarArchivos.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnAgregarArchivosActionPerformed(evt);
            }
        });
        btnQuitarArchivo.setText("QUITAR");
        btnQuitarArchivo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnQuitarArchivoActionPerformed(evt);
            }
        });
        GroupLayout panelArchivosLayout = new GroupLayout(panelArchivos);
        panelArchivos.setLayout(panelArchivosLayout);
        // The file list is fixed at 475 pixels wide. The trailing gap (0 to unbounded) takes any
        // extra width, so the list does not stretch with the panel.
        panelArchivosLayout.setHorizontalGroup(panelArchivosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelArchivosLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelArchivosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(lblArchivoReferencia, -2, -1, 32767)
                .addGroup(panelArchivosLayout.createSequentialGroup()
                .addGroup(panelArchivosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelArchivosLayout.createSequentialGroup().addComponent(btnAgregarArchivos)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnQuitarArchivo))
                .addComponent(scrollArchivos, -2, 475, -2)).addGap(0, 53, 32767))).addContainerGap()));
        panelArchivosLayout.setVerticalGroup(panelArchivosLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelArchivosLayout.createSequentialGroup().addContainerGap()
                .addComponent(lblArchivoReferencia).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollArchivos, -1, 157, 32767).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelArchivosLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnQuitarArchivo).addComponent(btnAgregarArchivos)).addContainerGap()));
        panelHojasOrigen.setBorder(BorderFactory.createTitledBorder("HOJAS A UTILIZAR Y FUNCI\u00d3N DE CADA UNA"));
        // A PropertyChangeListener on a JTable receives every bound property change of the table,
        // not only cell edits. Model swaps and the cell editor starting or stopping also reach
        // tblHojasOrigenPropertyChange.
        tblHojasOrigen.addPropertyChangeListener(new PropertyChangeListener()
        {
            @Override
            public void propertyChange(PropertyChangeEvent evt)
            {
                DialogoImportacionUniversal.this.tblHojasOrigenPropertyChange(evt);
            }
        });
        scrollHojasOrigen.setViewportView(tblHojasOrigen);
        GroupLayout panelHojasOrigenLayout = new GroupLayout(panelHojasOrigen);
        panelHojasOrigen.setLayout(panelHojasOrigenLayout);
        // The sheet table is fixed at 488 pixels wide. The trailing container gap grows instead of
        // the table.
        panelHojasOrigenLayout.setHorizontalGroup(panelHojasOrigenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelHojasOrigenLayout.createSequentialGroup().addContainerGap()
                .addComponent(scrollHojasOrigen, -2, 488, -2).addContainerGap(-1, 32767)));
        // Minimum and preferred height are both 0, and the maximum is unbounded. The panel asks
        // for no height of its own. In step 1 it is stretched to the height of panelArchivos
        // beside it, whose file list prefers 157.
        panelHojasOrigenLayout.setVerticalGroup(panelHojasOrigenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelHojasOrigenLayout.createSequentialGroup().addContainerGap()
                .addComponent(scrollHojasOrigen, -2, 0, 32767).addContainerGap()));
        panelDatosGenerales.setBorder(BorderFactory.createTitledBorder("DATOS GENERALES DE LA IMPORTACI\u00d3N"));
        // The company and cause fields are hidden, and both of their labels have empty text.
        // GroupLayout ignores invisible components by default, so the fields take no space and the
        // panel shows only the help label. Making them visible brings the row back with its fixed
        // 350 and 455 pixel widths.
        lblEmpresaImportacion.setText("");
        lblEmpresaImportacion.setVisible(false);
        txtEmpresaImportacion.setVisible(false);
        lblCausaImportacion.setText("");
        lblCausaImportacion.setVisible(false);
        txtCausaImportacion.setVisible(false);
        lblAyudaDatosGenerales.setText("<html>Revise los archivos, el mapeo y las reglas antes de continuar.</html>");
        GroupLayout panelDatosGeneralesLayout = new GroupLayout(panelDatosGenerales);
        panelDatosGenerales.setLayout(panelDatosGeneralesLayout);
        panelDatosGeneralesLayout.setHorizontalGroup(panelDatosGeneralesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelDatosGeneralesLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelDatosGeneralesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelDatosGeneralesLayout.createSequentialGroup().addComponent(lblEmpresaImportacion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(txtEmpresaImportacion, -2, 350, -2).addGap(18, 18, 18).addComponent(lblCausaImportacion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(txtCausaImportacion, -2, 455, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 7, 32767))
                .addComponent(lblAyudaDatosGenerales, -2, -1, 32767)).addContainerGap()));
        panelDatosGeneralesLayout.setVerticalGroup(panelDatosGeneralesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelDatosGeneralesLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelDatosGeneralesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblEmpresaImportacion).addComponent(txtEmpresaImportacion, -2, -1, -2)
                .addComponent(lblCausaImportacion).addComponent(txtCausaImportacion, -2, -1, -2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblAyudaDatosGenerales, -2, -1, -2).addContainerGap()));
        panelClasificacion.setBorder(BorderFactory.createTitledBorder("CLASIFICACI\u00d3N DE ABONADOS"));
        rbAbonadosObjetivo.setText("Identificar abonado/s objetivo");
        rbAbonadosObjetivo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.rbAbonadosObjetivoActionPerformed(evt);
            }
        });
        rbExtraerAbonadosArchivo.setText("Extraer abonado/s declarados por el archivo");
        rbExtraerAbonadosArchivo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.rbExtraerAbonadosArchivoActionPerformed(evt);
            }
        });
        rbSinClasificacion.setSelected(true);
        rbSinClasificacion.setText("Importar todos los n\u00fameros sin clasificar abonados");
        rbSinClasificacion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.rbSinClasificacionActionPerformed(evt);
            }
        });
        // The div width makes this HTML label wrap at 430 pixels instead of growing into one long
        // line that would widen the classification panel.
        lblAyudaClasificacion.setText("<html><div style='width:430px'>Si la fuente corresponde a uno o m\u00e1s abonados investigados, agr\u00e9guelos a la lista. </div></html>");
        listaAbonadosObjetivo.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent evt)
            {
                DialogoImportacionUniversal.this.listaAbonadosObjetivoValueChanged(evt);
            }
        });
        scrollAbonadosObjetivo.setViewportView(listaAbonadosObjetivo);
        btnAgregarAbonadoObjetivo.setText("AGREGAR");
        btnAgregarAbonadoObjetivo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnAgregarAbonadoObjetivoActionPerformed(evt);
            }
        });
        btnEditarAbonadoObjetivo.setText("EDITAR");
        btnEditarAbonadoObjetivo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnEditarAbonadoObjetivoActionPerformed(evt);
            }
        });
        btnEliminarAbonadoObjetivo.setText("ELIMINAR");
        btnEliminarAbonadoObjetivo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnEliminarAbonadoObjetivoActionPerformed(evt);
            }
        });
        GroupLayout panelClasificacionLayout = new GroupLayout(panelClasificacion);
        panelClasificacion.setLayout(panelClasificacionLayout);
        // Every row here has an unbounded maximum, so the radio buttons, list and help label all
        // take the panel's full width. The help label prefers 528.
        panelClasificacionLayout.setHorizontalGroup(panelClasificacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelClasificacionLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelClasificacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(rbAbonadosObjetivo, -2, -1, 32767).addComponent(rbExtraerAbonadosArchivo, -2, -1, 32767)
                .addComponent(rbSinClasificacion, -2, -1, 32767).addComponent(scrollAbonadosObjetivo, -2, -1, 32767)
                .addGroup(panelClasificacionLayout.createSequentialGroup().addComponent(btnAgregarAbonadoObjetivo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnEditarAbonadoObjetivo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnEliminarAbonadoObjetivo)
                .addGap(0, 0, 32767)).addComponent(lblAyudaClasificacion, -2, 528, 32767)).addContainerGap()));
        panelClasificacionLayout.setVerticalGroup(panelClasificacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelClasificacionLayout.createSequentialGroup().addContainerGap()
                .addComponent(rbAbonadosObjetivo).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbExtraerAbonadosArchivo).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rbSinClasificacion).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblAyudaClasificacion, -2, -1, -2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollAbonadosObjetivo, -2, 129, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelClasificacionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnAgregarAbonadoObjetivo).addComponent(btnEditarAbonadoObjetivo)
                .addComponent(btnEliminarAbonadoObjetivo)).addContainerGap()));
        panelRelaciones.setBorder(BorderFactory.createTitledBorder("RELACIONES ENTRE HOJAS"));
        scrollRelaciones.setViewportView(tblRelaciones);
        btnDetectarRelaciones.setText("PROPONER RELACIONES");
        btnDetectarRelaciones.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnDetectarRelacionesActionPerformed(evt);
            }
        });
        btnAgregarRelacion.setText("AGREGAR RELACI\u00d3N");
        btnAgregarRelacion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnAgregarRelacionActionPerformed(evt);
            }
        });
        btnQuitarRelacion.setText("QUITAR");
        btnQuitarRelacion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnQuitarRelacionActionPerformed(evt);
            }
        });
        GroupLayout panelRelacionesLayout = new GroupLayout(panelRelaciones);
        panelRelaciones.setLayout(panelRelacionesLayout);
        panelRelacionesLayout.setHorizontalGroup(panelRelacionesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelRelacionesLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelRelacionesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scrollRelaciones)
                .addGroup(panelRelacionesLayout.createSequentialGroup().addComponent(btnDetectarRelaciones)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnAgregarRelacion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnQuitarRelacion)
                .addGap(0, 0, 32767))).addContainerGap()));
        // The relations table prefers height 0 and grows without limit. Its height is set by
        // panelClasificacion, which shares the row in step 1, not by its own rows.
        panelRelacionesLayout.setVerticalGroup(panelRelacionesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelRelacionesLayout.createSequentialGroup().addContainerGap()
                .addComponent(scrollRelaciones, -2, 0, 32767).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelRelacionesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnDetectarRelaciones).addComponent(btnAgregarRelacion).addComponent(btnQuitarRelacion))
                .addContainerGap()));
        GroupLayout panelPasoOrigenLayout = new GroupLayout(panelPasoOrigen);
        panelPasoOrigen.setLayout(panelPasoOrigenLayout);
        // The parallel group is built non-resizable (false). Its width is the widest preferred
        // row, and panels with maximum 32767 stretch to that width. Extra window width goes to the
        // trailing gap rather than to the panels.
        panelPasoOrigenLayout.setHorizontalGroup(panelPasoOrigenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoOrigenLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelPasoOrigenLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(panelDatosGenerales, -2, -1, -2)
                .addGroup(panelPasoOrigenLayout.createSequentialGroup().addComponent(panelArchivos, -2, -1, -2)
                .addGap(18, 18, 18).addComponent(panelHojasOrigen, -2, -1, -2))
                .addGroup(panelPasoOrigenLayout.createSequentialGroup().addComponent(panelClasificacion, -2, -1, -2)
                .addGap(18, 18, 18).addComponent(panelRelaciones, -1, -1, 32767))).addContainerGap(-1, 32767)));
        // Files and sheets share a non-resizable parallel group and both have unbounded maxima.
        // Each gets the taller of the two preferred heights, so their borders line up.
        panelPasoOrigenLayout.setVerticalGroup(panelPasoOrigenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoOrigenLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelPasoOrigenLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(panelArchivos, -1, -1, 32767).addComponent(panelHojasOrigen, -1, -1, 32767))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(panelDatosGenerales, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelPasoOrigenLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(panelClasificacion, -1, -1, 32767).addComponent(panelRelaciones, -1, -1, 32767))
                .addContainerGap()));
        scrollPasoOrigen.setViewportView(panelPasoOrigen);
        // Tabs are added in step order, so tab index = step number − 1 (index 0 is "1. ORIGEN",
        // index 4 is validation). The numbered titles and the "Paso 1 de 5" label depend on this
        // order and on there being five tabs.
        tabPasos.addTab("1. ORIGEN", scrollPasoOrigen);
        panelTablaEstructura.setBorder(BorderFactory.createTitledBorder("ESTRUCTURA DE CADA HOJA"));
        // The 1000px div only controls wrapping. The row numbers themselves are entered per sheet
        // in tblEstructuraHojas. A trailing-rows value of 0 means nothing is excluded at the end.
        lblAyudaEstructura.setText("<html><div style='width:1000px'>Indique por hoja la fila de encabezados, la primera fila de datos y cu\u00e1ntas filas finales deben excluirse. Use 0 cuando no haya totales, leyendas o notas al final.</div></html>");
        scrollEstructuraHojas.setViewportView(tblEstructuraHojas);
        GroupLayout panelTablaEstructuraLayout = new GroupLayout(panelTablaEstructura);
        panelTablaEstructura.setLayout(panelTablaEstructuraLayout);
        panelTablaEstructuraLayout.setHorizontalGroup(panelTablaEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTablaEstructuraLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelTablaEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scrollEstructuraHojas).addComponent(lblAyudaEstructura, -2, 0, 32767)).addContainerGap()));
        panelTablaEstructuraLayout.setVerticalGroup(panelTablaEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTablaEstructuraLayout.createSequentialGroup().addContainerGap()
                .addComponent(lblAyudaEstructura, -2, -1, -2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollEstructuraHojas, -2, 190, 32767).addContainerGap()));
        panelVistaEstructura.setBorder(BorderFactory.createTitledBorder("VISTA DE REFERENCIA"));
        lblDetalleEstructura.setText("Seleccione una hoja para ver una referencia de su contenido.");
        // Mode 0 is AUTO_RESIZE_OFF. Columns keep their own widths and a horizontal scroll bar
        // appears, so sheets with many columns are not squeezed into the 1053 pixels the scroll
        // pane prefers.
        tblVistaEstructura.setAutoResizeMode(0);
        scrollVistaEstructura.setViewportView(tblVistaEstructura);
        GroupLayout panelVistaEstructuraLayout = new GroupLayout(panelVistaEstructura);
        panelVistaEstructura.setLayout(panelVistaEstructuraLayout);
        panelVistaEstructuraLayout.setHorizontalGroup(panelVistaEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelVistaEstructuraLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelVistaEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(lblDetalleEstructura, -2, -1, 32767).addComponent(scrollVistaEstructura, -1, 1053, 32767))
                .addContainerGap()));
        panelVistaEstructuraLayout.setVerticalGroup(panelVistaEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelVistaEstructuraLayout.createSequentialGroup().addContainerGap()
                .addComponent(lblDetalleEstructura).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollVistaEstructura, -2, 300, 32767).addContainerGap()));
        GroupLayout panelPasoEstructuraLayout = new GroupLayout(panelPasoEstructura);
        panelPasoEstructura.setLayout(panelPasoEstructuraLayout);
        // Same non-resizable pattern as step 1. Both panels take the wider preferred width and do
        // not grow with the window. Vertically both have unbounded maxima and are separated by a
        // fixed 8 pixel gap.
        panelPasoEstructuraLayout.setHorizontalGroup(panelPasoEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoEstructuraLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelPasoEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(panelVistaEstructura, -1, -1, 32767).addComponent(panelTablaEstructura, -1, -1, 32767))
                .addContainerGap(-1, 32767)));
        panelPasoEstructuraLayout.setVerticalGroup(panelPasoEstructuraLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoEstructuraLayout.createSequentialGroup().addContainerGap()
                .addComponent(panelTablaEstructura, -2, -1, 32767).addGap(8, 8, 8)
                .addComponent(panelVistaEstructura, -2, -1, 32767).addContainerGap()));
        scrollPasoEstructura.setViewportView(panelPasoEstructura);
        tabPasos.addTab("2. ESTRUCTURA", scrollPasoEstructura);
        lblAyudaCampos.setText("<html>Trabaje hoja por hoja. Se muestra el encabezado configurado y s\u00f3lo las primeras 5 filas de datos para facilitar la asignaci\u00f3n.</html>");
        btnProponerMapeos.setText("PROPONER ASIGNACIONES");
        btnProponerMapeos.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnProponerMapeosActionPerformed(evt);
            }
        });
        GroupLayout panelCabeceraCamposLayout = new GroupLayout(panelCabeceraCampos);
        panelCabeceraCampos.setLayout(panelCabeceraCamposLayout);
        // The help text is fixed at 695 pixels. The gap of at least 190 grows with the window and
        // keeps the proposal button at the right edge.
        panelCabeceraCamposLayout.setHorizontalGroup(panelCabeceraCamposLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelCabeceraCamposLayout.createSequentialGroup().addContainerGap()
                .addComponent(lblAyudaCampos, -2, 695, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 190, 32767).addComponent(btnProponerMapeos)
                .addContainerGap()));
        panelCabeceraCamposLayout.setVerticalGroup(panelCabeceraCamposLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelCabeceraCamposLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelCabeceraCamposLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblAyudaCampos, -2, -1, -2).addComponent(btnProponerMapeos)).addContainerGap()));
        GroupLayout panelPasoCamposLayout = new GroupLayout(panelPasoCampos);
        panelPasoCampos.setLayout(panelPasoCamposLayout);
        panelPasoCamposLayout.setHorizontalGroup(panelPasoCamposLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoCamposLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelPasoCamposLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(tabHojasCampos).addComponent(panelCabeceraCampos, -1, -1, 32767)).addContainerGap()));
        // The sheet tabs prefer 562 pixels of height and grow without limit. The header row keeps
        // its preferred height.
        panelPasoCamposLayout.setVerticalGroup(panelPasoCamposLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoCamposLayout.createSequentialGroup().addContainerGap()
                .addComponent(panelCabeceraCampos, -2, -1, -2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tabHojasCampos, -2, 562, 32767).addContainerGap()));
        scrollPasoCampos.setViewportView(panelPasoCampos);
        tabPasos.addTab("3. ASIGNACI\u00d3N DE CAMPOS", scrollPasoCampos);
        panelTipoFuente.setBorder(BorderFactory.createTitledBorder("TIPO DE FUENTE"));
        lblTipoFuente.setText("Tipo de fuente:");
        lblAyudaReglas.setText("<html>Estas reglas indican c\u00f3mo interpretar fechas, direcciones y tipos de evento.</html>");
        GroupLayout panelTipoFuenteLayout = new GroupLayout(panelTipoFuente);
        panelTipoFuente.setLayout(panelTipoFuenteLayout);
        panelTipoFuenteLayout.setHorizontalGroup(panelTipoFuenteLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTipoFuenteLayout.createSequentialGroup().addContainerGap().addComponent(lblTipoFuente)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(cmbTipoFuente, -2, 260, -2)
                .addGap(18, 18, 18).addComponent(lblAyudaReglas, -2, -1, 32767).addContainerGap()));
        panelTipoFuenteLayout.setVerticalGroup(panelTipoFuenteLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTipoFuenteLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelTipoFuenteLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblTipoFuente).addComponent(cmbTipoFuente, -2, -1, -2)
                .addComponent(lblAyudaReglas, -2, -1, -2)).addContainerGap()));
        lblModoInicio.setText("Construcci\u00f3n de Inicio:");
        lblModoFin.setText("Construcci\u00f3n de Fin:");
        lblUnidadDuracion.setText("Unidad de duraci\u00f3n:");
        chkCruceMedianoche.setText("Si s\u00f3lo existe hora final, permitir cambio al d\u00eda siguiente");
        chkValidarFinDuracion.setText("Si hay Fin y Duraci\u00f3n, controlar que sean coherentes");
        lblTolerancia.setText("Tolerancia (segundos):");
        // Tolerance in whole seconds: starts at 2, ranges from 0 to 86400 (one day, 24 × 3600),
        // and steps by 1. The constructor takes ints, so the model's value is an Integer.
        spnToleranciaSegundos.setModel(new SpinnerNumberModel(2, 0, 86400, 1));
        GroupLayout panelTemporalLayout = new GroupLayout(panelTemporal);
        panelTemporal.setLayout(panelTemporalLayout);
        // Non-resizable group: the midnight checkbox prefers 1068 pixels, which sets the column
        // width. The combo rows, with minimum 0 and unbounded maximum, stretch to that width.
        panelTemporalLayout.setHorizontalGroup(panelTemporalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTemporalLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelTemporalLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(chkCruceMedianoche, -1, 1068, 32767)
                .addGroup(panelTemporalLayout.createSequentialGroup().addComponent(lblTolerancia)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(spnToleranciaSegundos, -2, 90, -2))
                .addGroup(panelTemporalLayout.createSequentialGroup().addComponent(lblUnidadDuracion).addGap(18, 18, 18)
                .addComponent(cmbUnidadDuracion, 0, -1, 32767))
                .addGroup(panelTemporalLayout.createSequentialGroup().addComponent(lblModoFin).addGap(18, 18, 18)
                .addComponent(cmbModoFin, 0, -1, 32767))
                .addGroup(GroupLayout.Alignment.TRAILING,
                panelTemporalLayout.createSequentialGroup().addComponent(lblModoInicio)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(cmbModoInicio, 0, -1, 32767))
                .addComponent(chkValidarFinDuracion, -1, -1, 32767)).addContainerGap(-1, 32767)));
        // The rule rows stack in a fixed order: start mode, end mode, duration unit, then the two
        // checkboxes and the tolerance. There is a fixed 12 pixel gap before the checkboxes.
        panelTemporalLayout.setVerticalGroup(panelTemporalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTemporalLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelTemporalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblModoInicio).addComponent(cmbModoInicio, -2, -1, -2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelTemporalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblModoFin).addComponent(cmbModoFin, -2, -1, -2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelTemporalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblUnidadDuracion).addComponent(cmbUnidadDuracion, -2, -1, -2)).addGap(12, 12, 12)
                .addComponent(chkCruceMedianoche).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkValidarFinDuracion).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelTemporalLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblTolerancia).addComponent(spnToleranciaSegundos, -2, -1, -2)).addContainerGap()));
        tabReglas.addTab("FECHAS Y DURACI\u00d3N", panelTemporal);
        lblAyudaDireccion.setText("Asocie \u00fanicamente valores que realmente aparezcan en la fuente. Resultado normalizado: E, S o T.");
        scrollDireccion.setViewportView(tblDireccion);
        btnAgregarDireccion.setText("AGREGAR");
        btnAgregarDireccion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnAgregarDireccionActionPerformed(evt);
            }
        });
        btnQuitarDireccion.setText("QUITAR");
        btnQuitarDireccion.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnQuitarDireccionActionPerformed(evt);
            }
        });
        GroupLayout panelDireccionLayout = new GroupLayout(panelDireccion);
        panelDireccion.setLayout(panelDireccionLayout);
        // The button row prefers 907 pixels of trailing gap. That keeps AGREGAR and QUITAR at the
        // left while the table and help text take the full width.
        panelDireccionLayout.setHorizontalGroup(panelDireccionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelDireccionLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelDireccionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scrollDireccion)
                .addGroup(panelDireccionLayout.createSequentialGroup().addComponent(btnAgregarDireccion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnQuitarDireccion)
                .addGap(0, 907, 32767)).addComponent(lblAyudaDireccion, GroupLayout.Alignment.TRAILING, -1, -1, 32767))
                .addContainerGap()));
        panelDireccionLayout.setVerticalGroup(panelDireccionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelDireccionLayout.createSequentialGroup().addContainerGap().addComponent(lblAyudaDireccion)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(scrollDireccion, -2, 442, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelDireccionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnAgregarDireccion).addComponent(btnQuitarDireccion)).addContainerGap()));
        tabReglas.addTab("DIRECCI\u00d3N E / S / T", panelDireccion);
        lblAyudaTipoEvento.setText("Opcional: traduzca los valores de la fuente a LLAMADA, SMS, GPRS u otra denominaci\u00f3n normalizada.");
        scrollTipoEvento.setViewportView(tblTipoEvento);
        btnAgregarTipo.setText("AGREGAR");
        btnAgregarTipo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnAgregarTipoActionPerformed(evt);
            }
        });
        btnQuitarTipo.setText("QUITAR");
        btnQuitarTipo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnQuitarTipoActionPerformed(evt);
            }
        });
        GroupLayout panelTipoEventoLayout = new GroupLayout(panelTipoEvento);
        panelTipoEvento.setLayout(panelTipoEventoLayout);
        panelTipoEventoLayout.setHorizontalGroup(panelTipoEventoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTipoEventoLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelTipoEventoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(scrollTipoEvento)
                .addGroup(panelTipoEventoLayout.createSequentialGroup().addComponent(btnAgregarTipo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnQuitarTipo).addGap(0, 0, 32767))
                .addComponent(lblAyudaTipoEvento, -1, 1068, 32767)).addContainerGap()));
        panelTipoEventoLayout.setVerticalGroup(panelTipoEventoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTipoEventoLayout.createSequentialGroup().addContainerGap()
                .addComponent(lblAyudaTipoEvento).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollTipoEvento, -2, 442, 32767).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(panelTipoEventoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnAgregarTipo).addComponent(btnQuitarTipo)).addContainerGap()));
        tabReglas.addTab("TIPO DE EVENTO", panelTipoEvento);
        GroupLayout panelPasoReglasLayout = new GroupLayout(panelPasoReglas);
        panelPasoReglas.setLayout(panelPasoReglasLayout);
        // Same non-resizable group: the rule tabs and the source-type panel share one width and do
        // not grow with the window.
        panelPasoReglasLayout.setHorizontalGroup(panelPasoReglasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoReglasLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelPasoReglasLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(tabReglas).addComponent(panelTipoFuente, -1, -1, 32767)).addContainerGap(-1, 32767)));
        panelPasoReglasLayout.setVerticalGroup(panelPasoReglasLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoReglasLayout.createSequentialGroup().addContainerGap()
                .addComponent(panelTipoFuente, -2, -1, -2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tabReglas, -2, -1, 32767).addContainerGap()));
        scrollPasoReglas.setViewportView(panelPasoReglas);
        tabPasos.addTab("4. INTERPRETACI\u00d3N Y REGLAS", scrollPasoReglas);
        panelModoIncorporacion.setBorder(BorderFactory.createTitledBorder("INCORPORACI\u00d3N AL DATASET"));
        // Adding to the current dataset is the initial choice. Replacing it must be selected
        // explicitly.
        rbAgregarDataset.setSelected(true);
        rbAgregarDataset.setText("AGREGAR AL DATASET ACTUAL");
        rbAgregarDataset.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.rbAgregarDatasetActionPerformed(evt);
            }
        });
        rbReemplazarDataset.setText("REEMPLAZAR EL DATASET ACTUAL");
        rbReemplazarDataset.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.rbReemplazarDatasetActionPerformed(evt);
            }
        });
        GroupLayout panelModoIncorporacionLayout = new GroupLayout(panelModoIncorporacion);
        panelModoIncorporacion.setLayout(panelModoIncorporacionLayout);
        panelModoIncorporacionLayout.setHorizontalGroup(panelModoIncorporacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelModoIncorporacionLayout.createSequentialGroup().addContainerGap()
                .addComponent(rbAgregarDataset).addGap(18, 18, 18).addComponent(rbReemplazarDataset)
                .addContainerGap(-1, 32767)));
        panelModoIncorporacionLayout.setVerticalGroup(panelModoIncorporacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelModoIncorporacionLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelModoIncorporacionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(rbAgregarDataset).addComponent(rbReemplazarDataset)).addGap(28, 28, 28)));
        panelTrabajo.setBorder(BorderFactory.createTitledBorder("VALIDAR ANTES DE IMPORTAR"));
        btnValidar.setText("VALIDAR ARCHIVOS");
        btnValidar.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnValidarActionPerformed(evt);
            }
        });
        btnCancelarArchivo.setText("CANCELAR ARCHIVO");
        // Both cancel buttons start disabled, matching the progress label that reports no process
        // running.
        btnCancelarArchivo.setEnabled(false);
        btnCancelarArchivo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnCancelarArchivoActionPerformed(evt);
            }
        });
        btnCancelarTodo.setText("CANCELAR TODO");
        btnCancelarTodo.setEnabled(false);
        btnCancelarTodo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnCancelarTodoActionPerformed(evt);
            }
        });
        // The bar paints its string over itself (a percentage unless a string is set).
        progressBar.setStringPainted(true);
        lblProgreso.setText("Sin proceso en ejecuci\u00f3n.");
        GroupLayout panelTrabajoLayout = new GroupLayout(panelTrabajo);
        panelTrabajo.setLayout(panelTrabajoLayout);
        panelTrabajoLayout.setHorizontalGroup(panelTrabajoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTrabajoLayout.createSequentialGroup().addContainerGap().addComponent(btnValidar)
                .addGap(18, 18, 18).addComponent(btnCancelarArchivo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnCancelarTodo)
                .addGap(18, 18, 18)
                .addGroup(panelTrabajoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(progressBar, -1, -1, 32767).addComponent(lblProgreso, -1, -1, 32767)).addContainerGap()));
        panelTrabajoLayout.setVerticalGroup(panelTrabajoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTrabajoLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelTrabajoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelTrabajoLayout.createSequentialGroup().addComponent(progressBar, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(lblProgreso))
                .addGroup(panelTrabajoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(btnValidar).addComponent(btnCancelarArchivo).addComponent(btnCancelarTodo)))
                .addContainerGap()));
        scrollResumenArchivos.setViewportView(tblResumenArchivos);
        panelDetalleValidacion.setBorder(BorderFactory.createTitledBorder("RESUMEN Y MUESTRAS"));
        // The summary is read-only and wraps at word boundaries within the 285 pixel column.
        txtResumenValidacion.setEditable(false);
        txtResumenValidacion.setColumns(20);
        txtResumenValidacion.setLineWrap(true);
        txtResumenValidacion.setRows(5);
        // The initial summary text is the only place that tells the user IMPORTAR stays disabled
        // until every file is valid.
        txtResumenValidacion.setText("Revise la configuraci\u00f3n y pulse VALIDAR. El bot\u00f3n IMPORTAR se habilitar\u00e1 cuando todos los archivos sean v\u00e1lidos.");
        txtResumenValidacion.setWrapStyleWord(true);
        scrollResumenValidacion.setViewportView(txtResumenValidacion);
        // AUTO_RESIZE_OFF again, so wide sample rows scroll horizontally instead of being
        // squeezed.
        tblMuestras.setAutoResizeMode(0);
        scrollMuestras.setViewportView(tblMuestras);
        GroupLayout panelDetalleValidacionLayout = new GroupLayout(panelDetalleValidacion);
        panelDetalleValidacion.setLayout(panelDetalleValidacionLayout);
        panelDetalleValidacionLayout.setHorizontalGroup(panelDetalleValidacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelDetalleValidacionLayout.createSequentialGroup().addContainerGap()
                .addComponent(scrollResumenValidacion, -2, 285, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(scrollMuestras, -2, 760, 32767)
                .addContainerGap()));
        // Non-resizable trailing group: the samples table prefers height 0 and grows without
        // limit. It takes the 249 pixel height of the summary beside it.
        panelDetalleValidacionLayout.setVerticalGroup(panelDetalleValidacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelDetalleValidacionLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelDetalleValidacionLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                .addComponent(scrollResumenValidacion, -1, 249, 32767).addComponent(scrollMuestras, -2, 0, 32767))
                .addContainerGap(-1, 32767)));
        GroupLayout panelPasoValidacionLayout = new GroupLayout(panelPasoValidacion);
        panelPasoValidacion.setLayout(panelPasoValidacionLayout);
        panelPasoValidacionLayout.setHorizontalGroup(panelPasoValidacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoValidacionLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelPasoValidacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                .addComponent(panelDetalleValidacion, -1, -1, 32767).addComponent(scrollResumenArchivos)
                .addComponent(panelTrabajo, -1, -1, 32767).addComponent(panelModoIncorporacion, -1, -1, 32767))
                .addContainerGap(-1, 32767)));
        // Step 5 stacks four parts: incorporation mode, the validate/cancel/progress panel, the
        // per-file summary table, then the detail panel. Only the summary table, which prefers 158
        // pixels, grows with extra height. There is no gap below the detail panel.
        panelPasoValidacionLayout.setVerticalGroup(panelPasoValidacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelPasoValidacionLayout.createSequentialGroup().addContainerGap()
                .addComponent(panelModoIncorporacion, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(panelTrabajo, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollResumenArchivos, -2, 158, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelDetalleValidacion, -2, -1, -2).addGap(0, 0, 0)));
        scrollPasoValidacion.setViewportView(panelPasoValidacion);
        tabPasos.addTab("5. VALIDACI\u00d3N E IMPORTACI\u00d3N", scrollPasoValidacion);
        lblEstadoGeneral.setText("Seleccione los archivos y determine qu\u00e9 hojas se utilizar\u00e1n.");
        // Style 1 is Font.BOLD.
        lblPasoActual.setFont(new Font("Arial", 1, 11));
        // Matches tab index 0, which is selected after the first addTab. The total of 5 must
        // change if a step tab is added or removed.
        lblPasoActual.setText("Paso 1 de 5");
        btnAtras.setText("< ATR\u00c1S");
        btnAtras.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnAtrasActionPerformed(evt);
            }
        });
        btnSiguiente.setText("SIGUIENTE >");
        btnSiguiente.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnSiguienteActionPerformed(evt);
            }
        });
        btnImportar.setText("IMPORTAR");
        // IMPORTAR starts disabled, so the first import cannot begin before something enables it.
        btnImportar.setEnabled(false);
        btnImportar.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnImportarActionPerformed(evt);
            }
        });
        btnCerrar.setText("CERRAR");
        btnCerrar.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                DialogoImportacionUniversal.this.btnCerrarActionPerformed(evt);
            }
        });
        GroupLayout panelNavegacionLayout = new GroupLayout(panelNavegacion);
        panelNavegacion.setLayout(panelNavegacionLayout);
        // lblEstadoGeneral has minimum width 0. A long status message is cut short instead of
        // pushing the navigation buttons out of the dialog.
        panelNavegacionLayout.setHorizontalGroup(panelNavegacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelNavegacionLayout.createSequentialGroup().addContainerGap()
                .addComponent(lblEstadoGeneral, 0, -1, 32767).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblPasoActual).addGap(18, 18, 18).addComponent(btnAtras)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnSiguiente)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnImportar)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnCerrar).addContainerGap()));
        panelNavegacionLayout.setVerticalGroup(panelNavegacionLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(panelNavegacionLayout.createSequentialGroup().addContainerGap()
                .addGroup(panelNavegacionLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(lblEstadoGeneral).addComponent(lblPasoActual).addComponent(btnAtras)
                .addComponent(btnSiguiente).addComponent(btnImportar).addComponent(btnCerrar)).addContainerGap()));
        // Header and navigation take the full width. tabPasos has minimum and preferred width 0
        // and an unbounded maximum, so its width comes from the other two rather than from the
        // widest step.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup().addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(panelNavegacion, -1, -1, 32767).addComponent(panelCabecera, -1, -1, 32767)
                .addComponent(tabPasos, 0, 0, 32767)).addContainerGap()));
        // Vertically tabPasos has minimum 0, preferred 650 and an unbounded maximum. It takes all
        // height left over by the header and navigation, which keep their preferred heights, and
        // can shrink to nothing at the 560×360 minimum.
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup().addContainerGap().addComponent(panelCabecera, -2, -1, -2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(tabPasos, 0, 650, 32767)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(panelNavegacion, -2, -1, -2)
                .addContainerGap()));
        // Runs after every layout is set. Because the preferred size was fixed above, pack sizes
        // the dialog to 1110×910 rather than to the content.
        pack();
    }
}
