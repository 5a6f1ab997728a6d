/*
 * Plays back geolocated analytic records step by step over a map preview panel, and exports that
 * map. The state comes from the map's client property "beldelor.mapa360.estado", which is read
 * once at startup and again on each change. Records with coordinates are sorted and then drive the
 * slider, the buttons and the status label. Buttons, slider and a Swing Timer all move through
 * irA, which clamps the step, limits the route drawn on the map and selects the current record.
 * Export takes a snapshot of the state, renders an off-screen copy of the map on a SwingWorker and
 * hands it to the export service.
 */
package Controladores;

import Modelo.Analisis.EstadoMapaAnaliticoIntegrado360;
import Modelo.Analisis.RegistroCartograficoAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;

import Servicios.ServicioExportacionMapaAnaliticoContextual;
import Servicios.ServicioMapaAnaliticoUnificado;

import Vista_Previa.map.MapaPreviewPanel;
import Vista_Previa.model.TipoMapaBase;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/** Adaptador del reproductor de BELDELOR sobre el estado analítico integrado del Explorador 360°. */
public final class ControladorMapa360Integrado {
    /**
     * indice is a zero-based position in secuencia. actualizando is set while the code itself
     * changes the slider or combos, so their listeners do nothing. The timer is created on the
     * first play and reused after that.
     */
    private final MapaPreviewPanel mapa; private final JPanel panelReproductor; private final JButton btnInicio; private final JButton btnAnterior; private final JButton btnPlayPausa; private final JButton btnSiguiente; private final JButton btnFin; private final JButton btnExportar; private final JSlider slider; private final JComboBox<String> cmbRastro; private final JComboBox<String> cmbVelocidad; private final JLabel lblEstado; private Timer timer; private boolean actualizando; private int indice; private EstadoMapaAnaliticoIntegrado360 estado; private List<RegistroCartograficoAnalitico> secuencia=new ArrayList<>();
    /**
     * Any control may be null, and every use checks for this. The constructor ends by installing
     * listeners, which also loads whatever state the map already holds.
     */
    public ControladorMapa360Integrado(MapaPreviewPanel mapa,JPanel panelReproductor,JButton btnInicio,JButton btnAnterior,JButton btnPlayPausa,JButton btnSiguiente,JButton btnFin,JButton btnExportar,JSlider slider,JComboBox<String> cmbRastro,JComboBox<String> cmbVelocidad,JLabel lblEstado){this.mapa=mapa;this.panelReproductor=panelReproductor;this.btnInicio=btnInicio;this.btnAnterior=btnAnterior;this.btnPlayPausa=btnPlayPausa;this.btnSiguiente=btnSiguiente;this.btnFin=btnFin;this.btnExportar=btnExportar;this.slider=slider;this.cmbRastro=cmbRastro;this.cmbVelocidad=cmbVelocidad;this.lblEstado=lblEstado;instalar();}
    /**
     * Previous and next read indice at click time, and irA clamps the result, so clicking past
     * either end is harmless. A user slider move stops playback before jumping. The speed combo
     * changes the delay only while the timer runs; otherwise the delay is read again at the next
     * start. With no map, a null state is loaded, which hides and disables the player.
     */
    private void instalar(){if(btnInicio!=null)btnInicio.addActionListener(e->irA(0));if(btnAnterior!=null)btnAnterior.addActionListener(e->irA(indice-1));if(btnPlayPausa!=null)btnPlayPausa.addActionListener(e->alternarReproduccion());if(btnSiguiente!=null)btnSiguiente.addActionListener(e->irA(indice+1));if(btnFin!=null)btnFin.addActionListener(e->irA(totalPuntos()-1));if(btnExportar!=null)btnExportar.addActionListener(e->exportarMapa());if(slider!=null)slider.addChangeListener(e->{if(actualizando||!slider.isEnabled())return;detener();irA(slider.getValue());});if(cmbRastro!=null)cmbRastro.addActionListener(e->{if(actualizando)return;aplicarModoRastro();});if(cmbVelocidad!=null)cmbVelocidad.addActionListener(e->{if(timer!=null&&timer.isRunning())timer.setDelay(retardoActual());});if(mapa!=null){mapa.addPropertyChangeListener("beldelor.mapa360.estado", e->cargarEstado(e.getNewValue()));cargarEstado(mapa.getClientProperty("beldelor.mapa360.estado"));}else cargarEstado(null);}
    /**
     * Stops playback, then rebuilds the sequence; a value of any other type counts as null.
     * Playback starts at the last point: with 12 records the slider runs 0..11 at 11, indice is 11
     * and the map draws all 12 points. Ticks are painted only for 2..200 points, with major
     * spacing total/5 but at least 1 (12 gives 2). Export needs geography only, not a route. The
     * parent is revalidated because the panel's visibility may have changed.
     */
    private void cargarEstado(Object valor){detener();estado=valor instanceof EstadoMapaAnaliticoIntegrado360?(EstadoMapaAnaliticoIntegrado360)valor:null;secuencia=construirSecuencia(estado);int total=totalPuntos();boolean recorridoDisponible=estado!=null&&estado.isRecorrido()&&estado.tieneGeografia()&&total>=2;actualizando=true;try{if(panelReproductor!=null)panelReproductor.setVisible(recorridoDisponible);if(slider!=null){slider.setMinimum(0);slider.setMaximum(Math.max(0,total-1));slider.setValue(Math.max(0,total-1));slider.setEnabled(recorridoDisponible);slider.setPaintTicks(total>1&&total<=200);slider.setMajorTickSpacing(Math.max(1,total/5));}indice=Math.max(0,total-1);if(mapa!=null&&recorridoDisponible)mapa.setLimiteRecorridoAnalitico(total);aplicarModoRastro();}finally{actualizando=false;}if(btnExportar!=null)btnExportar.setEnabled(estado!=null&&estado.tieneGeografia());actualizarEstadoControles();if(panelReproductor!=null){panelReproductor.getParent().revalidate();panelReproductor.getParent().repaint();}}
    /**
     * Matches the combo text without regard to case. A missing combo, an empty selection or any
     * unknown text falls back to ACUMULADO.
     */
    private void aplicarModoRastro(){if(mapa==null)return;String valor=cmbRastro!=null&&cmbRastro.getSelectedItem()!=null?cmbRastro.getSelectedItem().toString():"Acumulado";MapaPreviewPanel.ModoRastroAnalitico modo;if("Sólo movimiento actual".equalsIgnoreCase(valor))modo=MapaPreviewPanel.ModoRastroAnalitico.SOLO_ACTUAL;else if("Anterior + actual".equalsIgnoreCase(valor))modo=MapaPreviewPanel.ModoRastroAnalitico.ANTERIOR_Y_ACTUAL;else if("Completo al final".equalsIgnoreCase(valor))modo=MapaPreviewPanel.ModoRastroAnalitico.COMPLETO_AL_FINAL;else modo=MapaPreviewPanel.ModoRastroAnalitico.ACUMULADO;mapa.setModoRastroAnalitico(modo);}
    /**
     * A second press pauses playback. When playback is already at the last point, it rewinds to 0
     * so play starts over. Each tick moves one step and stops the timer itself at the last point,
     * or when the state is no longer playable.
     */
    private void alternarReproduccion(){if(!reproductorDisponible())return;if(timer!=null&&timer.isRunning()){detener();return;}if(indice>=totalPuntos()-1)irA(0);if(timer==null)timer=new Timer(retardoActual(),e->{if(!reproductorDisponible()||indice>=totalPuntos()-1){detener();return;}irA(indice+1);});timer.setDelay(retardoActual());timer.start();actualizarEstadoControles();}
    private void detener(){if(timer!=null)timer.stop();actualizarEstadoControles();}
    /**
     * Clamps into range: with 5 points, irA(-1) gives 0 and irA(7) gives 4. The slider is set
     * under actualizando so that its listener does not call detener and end timer-driven playback.
     * The map then draws indice+1 points and selects the current record.
     */
    private void irA(int nuevoIndice){if(!reproductorDisponible())return;int total=totalPuntos();indice=Math.max(0,Math.min(nuevoIndice,total-1));actualizando=true;try{if(slider!=null&&slider.getValue()!=indice)slider.setValue(indice);}finally{actualizando=false;}mapa.setLimiteRecorridoAnalitico(indice+1);if(indice>=0&&indice<secuencia.size())new ServicioMapaAnaliticoUnificado().seleccionarRegistro(mapa,secuencia.get(indice),false);actualizarEstadoControles();}
    /**
     * Start and previous are disabled at step 0, next and end at the last step. The label reports
     * an unavailable player, a finished route (at the end and not playing), or "Paso i+1 de
     * total".
     */
    private void actualizarEstadoControles(){int total=totalPuntos();boolean disponible=reproductorDisponible();boolean reproduciendo=timer!=null&&timer.isRunning();if(btnInicio!=null)btnInicio.setEnabled(disponible&&indice>0);if(btnAnterior!=null)btnAnterior.setEnabled(disponible&&indice>0);if(btnSiguiente!=null)btnSiguiente.setEnabled(disponible&&indice<total-1);if(btnFin!=null)btnFin.setEnabled(disponible&&indice<total-1);if(btnPlayPausa!=null){btnPlayPausa.setEnabled(disponible);btnPlayPausa.setText(reproduciendo?"PAUSAR":"REPRODUCIR");}if(lblEstado!=null){if(!disponible)lblEstado.setText("Vista cartográfica estática. El reproductor se habilita al mapear un viaje.");else if(indice>=total-1&&!reproduciendo)lblEstado.setText("Recorrido completo · "+total+" observación(es) geográficas.");else lblEstado.setText("Paso "+(indice+1)+" de "+total+" · secuencia de ubicaciones observadas, no ruta GPS inferida.");}}
    /**
     * Uses the same test that cargarEstado uses to show the panel; at least two points are needed.
     */
    private boolean reproductorDisponible(){return estado!=null&&estado.isRecorrido()&&estado.tieneGeografia()&&totalPuntos()>=2;}
    private int totalPuntos(){return secuencia==null?0:secuencia.size();}
    /**
     * Drops null records and records without coordinates. Sorts by moment with null moments last,
     * and breaks ties by getOrden. Returns an empty list when the state or its resolution is null.
     */
    private List<RegistroCartograficoAnalitico> construirSecuencia(EstadoMapaAnaliticoIntegrado360 estadoActual){List<RegistroCartograficoAnalitico> salida=new ArrayList<>();if(estadoActual==null||estadoActual.getResolucion()==null)return salida;for(RegistroCartograficoAnalitico r:estadoActual.getResolucion().getRegistros())if(r!=null&&r.tieneCoordenadas())salida.add(r);salida.sort(Comparator.comparing(RegistroCartograficoAnalitico::getMomento,Comparator.nullsLast(Comparator.naturalOrder())).thenComparingLong(RegistroCartograficoAnalitico::getOrden));return salida;}
    /**
     * Turns the speed label into milliseconds per step: 1x is 700, 0.5x doubles it, and 2x, 4x and
     * 8x shrink it. Unknown labels use 700.
     */
    private int retardoActual(){String v=cmbVelocidad!=null&&cmbVelocidad.getSelectedItem()!=null?cmbVelocidad.getSelectedItem().toString():"1x";if("0.5x".equalsIgnoreCase(v))return 1400;if("2x".equalsIgnoreCase(v))return 350;if("4x".equalsIgnoreCase(v))return 180;if("8x".equalsIgnoreCase(v))return 90;return 700;}
    /**
     * Works on a snapshot, so a new state arriving during background work does not change what is
     * exported. A cancel in the options dialog or the file chooser aborts. The base type and trail
     * mode are read on the EDT before the worker starts. An image is captured only for PNG or PDF.
     * The unified result is preferred over the legacy one; if neither exists, the exception
     * reaches done through get(). done enables the button again from the current state and lists
     * each file with its path and SHA-256.
     */
    private void exportarMapa(){EstadoMapaAnaliticoIntegrado360 snapshot=estado;if(snapshot==null||!snapshot.tieneGeografia()){JOptionPane.showMessageDialog(ventana(),"No existe un mapa analítico exportable en esta vista.","BELDELOR - Explorador 360",JOptionPane.INFORMATION_MESSAGE);return;}DialogoExportacionMapaAnaliticoContextual.Resultado opciones=DialogoExportacionMapaAnaliticoContextual.mostrar(ventana());if(opciones==null)return;JFileChooser fc=new JFileChooser();fc.setDialogTitle("Seleccionar nombre base de la exportación cartográfica");fc.setSelectedFile(new File(nombreBaseSugerido(snapshot)));if(fc.showSaveDialog(ventana())!=JFileChooser.APPROVE_OPTION)return;File base=fc.getSelectedFile();TipoMapaBase mapaBase=mapa==null?TipoMapaBase.OPENSTREETMAP:mapa.getTipoMapaBase();MapaPreviewPanel.ModoRastroAnalitico modoRastro=mapa==null?MapaPreviewPanel.ModoRastroAnalitico.ACUMULADO:mapa.getModoRastroAnalitico();if(btnExportar!=null)btnExportar.setEnabled(false);new SwingWorker<ServicioExportacionMapaAnaliticoContextual.Resultado,Void>(){@Override protected ServicioExportacionMapaAnaliticoContextual.Resultado doInBackground() throws Exception{BufferedImage imagen=opciones.isPng()||opciones.isPdf()?capturarDocumento(snapshot,mapaBase,modoRastro):null;ServicioExportacionMapaAnaliticoContextual servicio=new ServicioExportacionMapaAnaliticoContextual();ResultadoAnalisisUnificado unificado=snapshot.getResultadoUnificado();if(unificado!=null)return servicio.exportar(unificado,snapshot.getResolucion(),snapshot.getSolicitud(),imagen,base,opciones);ResultadoAnalisisBase legacy=snapshot.getResultadoLegacy();if(legacy!=null)return servicio.exportarLegacy(legacy,snapshot.getResolucion(),snapshot.getSolicitud(),imagen,base,opciones);throw new IllegalStateException("El mapa no conserva el contexto analítico necesario para exportar.");}@Override protected void done(){if(btnExportar!=null)btnExportar.setEnabled(estado!=null&&estado.tieneGeografia());try{ServicioExportacionMapaAnaliticoContextual.Resultado r=get();StringBuilder sb=new StringBuilder("Exportación completada.\n\n");for(ServicioExportacionMapaAnaliticoContextual.ArchivoGenerado a:r.getArchivos())sb.append(a.getTipo()).append(": ").append(a.getArchivo().getAbsolutePath()).append("\nSHA-256: ").append(a.getSha256()).append("\n\n");JOptionPane.showMessageDialog(ventana(),sb.toString().trim(),"BELDELOR - Explorador 360",JOptionPane.INFORMATION_MESSAGE);}catch(Exception ex){JOptionPane.showMessageDialog(ventana(),"No se pudo exportar el mapa del Explorador 360.\n\nDetalle: "+mensaje(ex),"BELDELOR - Explorador 360",JOptionPane.ERROR_MESSAGE);}}}.execute();}
    /**
     * Must run off the EDT, because it calls invokeAndWait. It builds a 1400x760 copy of the map
     * with coverage and antennas on and labels off, then polls every 125 ms for up to 6 s until at
     * least 88% of the visible tiles are loaded. After the timeout it captures anyway, onto a
     * white RGB image. Map resources are released in finally, and errors there are ignored.
     */
    private BufferedImage capturarDocumento(EstadoMapaAnaliticoIntegrado360 snapshot,TipoMapaBase base,MapaPreviewPanel.ModoRastroAnalitico modoRastro) throws Exception{final int ancho=1400,alto=760;MapaPreviewPanel[] holder=new MapaPreviewPanel[1];SwingUtilities.invokeAndWait(()->{MapaPreviewPanel copia=new MapaPreviewPanel();copia.setPreferredSize(new Dimension(ancho,alto));copia.setSize(ancho,alto);copia.doLayout();copia.setTipoMapaBase(base==null?TipoMapaBase.OPENSTREETMAP:base);copia.setMostrarCoberturas(true);copia.setMostrarAntenas(true);copia.setMostrarEtiquetas(false);copia.setModoRastroAnalitico(modoRastro);new ServicioMapaAnaliticoUnificado().presentar(copia,snapshot.getResolucion(),snapshot.isRecorrido(),snapshot.getSolicitud()==null?"":snapshot.getSolicitud().getEntidades());copia.encuadrarContenidoVisible();copia.doLayout();holder[0]=copia;});MapaPreviewPanel copia=holder[0];if(copia==null)return null;try{long limite=System.currentTimeMillis()+6000L;while(System.currentTimeMillis()<limite){double[]proporcion={0};SwingUtilities.invokeAndWait(()->{proporcion[0]=copia.getProporcionTilesVisiblesCargados();copia.repaint();});if(proporcion[0]>=0.88)break;Thread.sleep(125L);}BufferedImage[]salida=new BufferedImage[1];SwingUtilities.invokeAndWait(()->{BufferedImage img=new BufferedImage(ancho,alto,BufferedImage.TYPE_INT_RGB);Graphics2D g=img.createGraphics();try{g.setColor(Color.WHITE);g.fillRect(0,0,ancho,alto);copia.printAll(g);}finally{g.dispose();}salida[0]=img;});return salida[0];}finally{try{SwingUtilities.invokeAndWait(copia::liberarRecursosMapa);}catch(Exception ignorado){}}}
    /**
     * Example: "Viaje Lima - Cusco" becomes "VIAJE_LIMA_CUSCO", giving
     * "MAPA_360_VIAJE_LIMA_CUSCO". Each run of characters other than A-Z and 0-9, accented letters
     * included, becomes one underscore. Edge underscores are trimmed, and the result is capped at
     * 60 characters.
     */
    private String nombreBaseSugerido(EstadoMapaAnaliticoIntegrado360 e){String d=e==null?"EXPLORADOR_360":e.getDescripcion();d=d==null?"":d.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]+","_").replaceAll("^_+|_+$","");if(d.isEmpty())d="EXPLORADOR_360";if(d.length()>60)d=d.substring(0,60);return "MAPA_360_"+d;}
    private Window ventana(){return mapa==null?null:SwingUtilities.getWindowAncestor(mapa);}
    /**
     * Walks to the deepest cause and stops on a self-cause. For example, an ExecutionException
     * wrapping an IllegalStateException yields the latter's trimmed message. The simple class name
     * is used when that message is blank.
     */
    private static String mensaje(Throwable ex){Throwable c=ex;while(c!=null&&c.getCause()!=null&&c.getCause()!=c)c=c.getCause();String m=c==null?"":c.getMessage();return m!=null&&!m.trim().isEmpty()?m.trim():c==null?"Error desconocido":c.getClass().getSimpleName();}
}
