package VeldaVik.view;
import Modelo.Analisis.MovimientoNodoRedRelacionalVisual;
import Modelo.Analisis.RegionNodoRedRelacionalVisual;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

/**
 * Label that shows the base image with zoom and node overlays. Many edits are not applied here;
 * they are sent out as property change events for a listener to carry out.
 */
public class PanelImagenZoomable extends JLabel {
    private BufferedImage imagenBase;
    private double zoom = 1.0;
    private List<RegionNodoRedRelacionalVisual> regionesNodos = Collections.emptyList();
    private Area mascaraFocoCache = null;
    private String firmaFocoCache = "";
    private boolean mostrarTodosCaminosRelacionales = false;

    private void instalarAtajosTeclado() {
        // WHEN_FOCUSED: these shortcuts only fire while this panel has keyboard focus.
        InputMap entradas = getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap acciones = getActionMap();

        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "red.limpiarSeleccion");
        // Most shortcuts are bound under both Ctrl and Meta so they work with either platform's
        // command key.
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "red.seleccionarTodos");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.META_DOWN_MASK), "red.seleccionarTodos");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, 0), "red.encuadrar");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, 0), "red.rutaSiguiente");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.SHIFT_DOWN_MASK), "red.rutaAnterior");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_T, 0), "red.tramoSiguiente");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.SHIFT_DOWN_MASK), "red.tramoAnterior");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.CTRL_DOWN_MASK), "red.zoom100");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_0, InputEvent.META_DOWN_MASK), "red.zoom100");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), "red.deshacerMovimiento");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.META_DOWN_MASK), "red.deshacerMovimiento");
        // Redo is reachable as Ctrl/Meta+Y and as Ctrl/Meta+Shift+Z.
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), "red.rehacerMovimiento");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.META_DOWN_MASK), "red.rehacerMovimiento");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.rehacerMovimiento");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.rehacerMovimiento");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.CTRL_DOWN_MASK), "red.restablecerSeleccion");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.META_DOWN_MASK), "red.restablecerSeleccion");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.restablecerTodo");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, InputEvent.META_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.restablecerTodo");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_L, 0), "red.alternarBloqueo");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.SHIFT_DOWN_MASK), "red.desbloquearTodos");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK), "red.microIzquierda");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK), "red.microDerecha");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK), "red.microArriba");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK), "red.microAbajo");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.META_DOWN_MASK), "red.microIzquierda");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.META_DOWN_MASK), "red.microDerecha");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.META_DOWN_MASK), "red.microArriba");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.META_DOWN_MASK), "red.microAbajo");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.microIzquierdaMayor");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.microDerechaMayor");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.microArribaMayor");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "red.microAbajoMayor");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_H, 0), "red.alinearHorizontal");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, 0), "red.alinearVertical");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.SHIFT_DOWN_MASK), "red.distribuirHorizontal");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.SHIFT_DOWN_MASK), "red.distribuirVertical");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.guardarDisposicion");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.guardarDisposicion");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.cargarDisposicion");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.cargarDisposicion");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.exportarPng");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.exportarPng");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.exportarPdf");
        entradas.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK), "red.exportarPdf");

        acciones.put("red.limpiarSeleccion", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                limpiarSeleccionInteractiva();
            }
        });
        acciones.put("red.seleccionarTodos", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                seleccionarTodosLosNodosVisibles();
            }
        });
        acciones.put("red.encuadrar", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                encuadrarSeleccionOContenido();
            }
        });
        acciones.put("red.rutaSiguiente", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cambiarRutaAlternativa(1);
            }
        });
        acciones.put("red.rutaAnterior", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cambiarRutaAlternativa(-1);
            }
        });
        acciones.put("red.todosCaminos", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                alternarMostrarTodosCaminosRelacionales();
            }
        });
        acciones.put("red.tramoSiguiente", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cambiarTramoRuta(1);
            }
        });
        acciones.put("red.tramoAnterior", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cambiarTramoRuta(-1);
            }
        });
        acciones.put("red.zoom100", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                restaurarZoom();
            }
        });
        acciones.put("red.deshacerMovimiento", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Old and new values differ (false, true), so firePropertyChange never treats the
                // change as a duplicate and always notifies.
                PanelImagenZoomable.this.firePropertyChange("deshacerMovimientoRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.rehacerMovimiento", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("rehacerMovimientoRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.restablecerSeleccion", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<String> claves = getClavesNodosSeleccionados();
                // Nothing is sent when the selection is empty. Listeners get a copy of the keys,
                // not the list returned by getClavesNodosSeleccionados.
                if (claves == null || claves.isEmpty()) {
                    return;
                }
                PanelImagenZoomable.this.firePropertyChange("restablecerSeleccionPosicionesRedRelacionalVisual", null, new ArrayList<String>(claves));
            }
        });
        acciones.put("red.restablecerTodo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("restablecerTodasPosicionesRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.redistribuir", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("redistribuirRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.tamanoMenos", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("disminuirTamanoEntidadesRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.tamanoMas", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("aumentarTamanoEntidadesRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.alternarBloqueo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                List<String> claves = getClavesNodosSeleccionados();
                // Fires only when at least one node is selected; the key list is passed as
                // returned, without copying.
                if (!claves.isEmpty()) {
                    PanelImagenZoomable.this.firePropertyChange("alternarBloqueoNodosRedRelacionalVisual", null, claves);
                }
            }
        });
        acciones.put("red.desbloquearTodos", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("desbloquearTodosNodosRedRelacionalVisual", false, true);
            }
        });
        // Ctrl+arrow moves by 8 pixels; adding Shift moves by 24.
        instalarAccionMicroajuste(acciones, "red.microIzquierda", -8, 0);
        instalarAccionMicroajuste(acciones, "red.microDerecha", 8, 0);
        instalarAccionMicroajuste(acciones, "red.microArriba", 0, -8);
        instalarAccionMicroajuste(acciones, "red.microAbajo", 0, 8);
        instalarAccionMicroajuste(acciones, "red.microIzquierdaMayor", -24, 0);
        instalarAccionMicroajuste(acciones, "red.microDerechaMayor", 24, 0);
        instalarAccionMicroajuste(acciones, "red.microArribaMayor", 0, -24);
        instalarAccionMicroajuste(acciones, "red.microAbajoMayor", 0, 24);
        acciones.put("red.alinearHorizontal", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                alinearSeleccion(true);
            }
        });
        acciones.put("red.alinearVertical", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                alinearSeleccion(false);
            }
        });
        acciones.put("red.distribuirHorizontal", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                distribuirSeleccion(true);
            }
        });
        acciones.put("red.distribuirVertical", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                distribuirSeleccion(false);
            }
        });
        acciones.put("red.guardarDisposicion", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("guardarDisposicionRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.cargarDisposicion", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                PanelImagenZoomable.this.firePropertyChange("cargarDisposicionRedRelacionalVisual", false, true);
            }
        });
        acciones.put("red.exportarPng", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // PNG and PDF export both capture the same PNG bytes with the current paths
                // setting; the listener handles the format. Nothing is fired if capture fails.
                byte[] png = capturarVistaDocumentalPng(null);
                if (png == null || png.length == 0) {
                    return;
                }
                PanelImagenZoomable.this.firePropertyChange("exportarPngRedRelacionalVisual", null, png);
            }
        });
        acciones.put("red.exportarPdf", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                byte[] png = capturarVistaDocumentalPng(null);
                if (png == null || png.length == 0) {
                    return;
                }
                PanelImagenZoomable.this.firePropertyChange("exportarPdfRedRelacionalVisual", null, png);
            }
        });
    }

    /**
     * PNG bytes of the bare base image with no overlays. Returns null when there is no image, no
     * writer accepts it, or writing fails.
     */
    private byte[] capturarRasterBasePng() {
        if (imagenBase == null) {
            return null;
        }
        try (ByteArrayOutputStream salida = new ByteArrayOutputStream()) {
            if (!ImageIO.write(imagenBase, "png", salida)) {
                return null;
            }
            return salida.toByteArray();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Renders the base image plus the selection and path overlays at zoom 1.0, so the PNG matches
     * the base image's pixel size whatever the on-screen zoom is. A null forzarTodos keeps the
     * current "all paths" setting; TRUE or FALSE overrides it only for this capture. Returns null
     * when there is no image or encoding fails.
     */
    public byte[] capturarVistaDocumentalPng(Boolean forzarTodos) {
        if (imagenBase == null) {
            return null;
        }
        // Zoom, the paths flag and the focus cache are swapped out while drawing and restored in
        // the outer finally, so a failed export still leaves the on-screen view as it was.
        double zoomAnterior = zoom;
        boolean todosAnterior = mostrarTodosCaminosRelacionales;
        String firmaAnterior = firmaFocoCache;
        Area mascaraAnterior = mascaraFocoCache;
        try {
            zoom = 1.0;
            if (forzarTodos != null) {
                mostrarTodosCaminosRelacionales = forzarTodos.booleanValue();
            }
            // The focus cache is cleared so the export does not reuse a mask cached for the
            // on-screen view; the old pair is put back afterwards.
            firmaFocoCache = "";
            mascaraFocoCache = null;
            BufferedImage salidaImagen = new BufferedImage(
                    imagenBase.getWidth(),
                    imagenBase.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = salidaImagen.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Draw order is stacking order: base image, focus mask, edge selection, paths,
                // active segment, node selection, route ends. Each layer covers the ones before
                // it.
                g.drawImage(imagenBase, 0, 0, null);
                Dimension base = new Dimension(imagenBase.getWidth(), imagenBase.getHeight());
                dibujarFocoSeleccion(g, base);
                dibujarSeleccionArista(g);
                dibujarCaminosRelacionales(g);
                dibujarTramoRutaActivo(g);
                dibujarSeleccionNodo(g);
                dibujarExtremosRuta(g);
            } finally {
                g.dispose();
            }
            return codificarPngDocumentalAdaptativo(salidaImagen);
        } catch (IOException ex) {
            return null;
        } finally {
            zoom = zoomAnterior;
            mostrarTodosCaminosRelacionales = todosAnterior;
            // A null saved signature is restored as "" so the field never holds null after an
            // export.
            firmaFocoCache = firmaAnterior == null ? "" : firmaAnterior;
            mascaraFocoCache = mascaraAnterior;
        }
    }

    private byte[] codificarPngDocumentalAdaptativo(BufferedImage imagen) throws IOException {
        if (imagen == null) {
            return null;
        }
        // Denser networks get a higher DPI written into the pHYs chunk
        int cantidad = regionesNodos == null ? 0 : regionesNodos.size();
        // Node count thresholds: up to 180 nodes gives 300 DPI, 181 to 350 gives 450, and above
        // 350 gives 600. Only the pHYs metadata changes; the pixel dimensions stay the same.
        int dpi = cantidad <= 180 ? 300 : cantidad <= 350 ? 450 : 600;
        // pHYs stores pixels per meter (one inch is 0.0254 m): 300 DPI gives 11811, 450 gives
        // 17717 and 600 gives 23622.
        int pixelesPorMetro = (int) Math.round(dpi / 0.0254d);
        Iterator<ImageWriter> escritores = ImageIO.getImageWritersByFormatName("png");
        // With no PNG writer registered, the plain ImageIO.write call finds none either and
        // returns false, so the result is null.
        if (!escritores.hasNext()) {
            try (ByteArrayOutputStream salida = new ByteArrayOutputStream()) {
                if (!ImageIO.write(imagen, "png", salida)) {
                    return null;
                }
                return salida.toByteArray();
            }
        }
        ImageWriter writer = escritores.next();
        try (ByteArrayOutputStream salida = new ByteArrayOutputStream();
                ImageOutputStream ios = ImageIO.createImageOutputStream(salida)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            IIOMetadata metadata = writer.getDefaultImageMetadata(
                    new ImageTypeSpecifier(imagen),
                    param);
            // pHYs is only edited when the metadata can be changed; otherwise the image is written
            // with the writer's default metadata and no DPI.
            if (metadata != null && !metadata.isReadOnly() && metadata.isStandardMetadataFormatSupported()) {
                String formato = "javax_imageio_png_1.0";
                IIOMetadataNode raiz = (IIOMetadataNode) metadata.getAsTree(formato);
                IIOMetadataNode phys = null;
                // An existing pHYs node is reused rather than appending a second one to the tree.
                for (int i = 0; i < raiz.getLength(); i++) {
                    if ("pHYs".equals(raiz.item(i).getNodeName())) {
                        phys = (IIOMetadataNode) raiz.item(i);
                        break;
                    }
                }
                if (phys == null) {
                    phys = new IIOMetadataNode("pHYs");
                    raiz.appendChild(phys);
                }
                phys.setAttribute("pixelsPerUnitXAxis", String.valueOf(pixelesPorMetro));
                phys.setAttribute("pixelsPerUnitYAxis", String.valueOf(pixelesPorMetro));
                // The PNG pHYs unit is either unknown or meter; "meter" is needed for the values
                // to be read as a physical DPI.
                phys.setAttribute("unitSpecifier", "meter");
                metadata.setFromTree(formato, raiz);
            }
            writer.write(null, new IIOImage(imagen, null, metadata), param);
            // The stream is flushed before toByteArray, because try-with-resources only closes ios
            // after the return value has been taken.
            ios.flush();
            return salida.toByteArray();
        } finally {
            // The writer is disposed on every path, including when write throws.
            writer.dispose();
        }
    }

    /**
     * horizontal=true puts the selected nodes in one row by giving them a shared Y; false puts
     * them in one column with a shared X. Needs at least two movable selected nodes.
     */
    private void alinearSeleccion(boolean horizontal) {
        List<RegionNodoRedRelacionalVisual> movibles = nodosSeleccionadosMovibles();
        if (movibles.size() < 2) {
            return;
        }
        double suma = 0;
        for (RegionNodoRedRelacionalVisual nodo : movibles) {
            suma += horizontal ? nodo.getCentroY() : nodo.getCentroX();
        }
        // The target is the rounded mean of the centres, e.g. Y values 100, 110 and 125 give 335 /
        // 3 = 111.67, so the target is 112.
        int objetivo = (int) Math.round(suma / movibles.size());
        List<MovimientoNodoRedRelacionalVisual> movimientos = new ArrayList<>();
        for (RegionNodoRedRelacionalVisual nodo : movibles) {
            int x = horizontal ? nodo.getCentroX() : objetivo;
            int y = horizontal ? objetivo : nodo.getCentroY();
            // Nodes already on the target are left out, so the list may have fewer moves than the
            // selection has nodes.
            if (x == nodo.getCentroX() && y == nodo.getCentroY()) {
                continue;
            }
            movimientos.add(new MovimientoNodoRedRelacionalVisual(nodo.getClave(), x, y));
        }
        emitirMovimientosAlineacion(movimientos);
    }

    /**
     * Spaces the selected movable nodes evenly between the two outermost ones, which stay where
     * they are. Needs at least three nodes.
     */
    private void distribuirSeleccion(boolean horizontal) {
        List<RegionNodoRedRelacionalVisual> movibles = nodosSeleccionadosMovibles();
        if (movibles.size() < 3) {
            return;
        }
        // Order by position on the axis, ties broken by key
        movibles.sort((nodoA, nodoB) -> {
            int valorA = horizontal ? nodoA.getCentroX() : nodoA.getCentroY();
            int valorB = horizontal ? nodoB.getCentroX() : nodoB.getCentroY();
            int cmp = Integer.compare(valorA, valorB);
            if (cmp != 0) {
                return cmp;
            }
            String claveA = nodoA.getClave() == null ? "" : nodoA.getClave();
            String claveB = nodoB.getClave() == null ? "" : nodoB.getClave();
            return claveA.compareTo(claveB);
        });
        RegionNodoRedRelacionalVisual primero = movibles.get(0);
        RegionNodoRedRelacionalVisual ultimo = movibles.get(movibles.size() - 1);
        double inicio = horizontal ? primero.getCentroX() : primero.getCentroY();
        double fin = horizontal ? ultimo.getCentroX() : ultimo.getCentroY();
        // Step is the span divided by the number of gaps, e.g. X values 0, 30 and 100 give (100 -
        // 0) / 2 = 50, so the middle node moves to 50.
        double paso = (fin - inicio) / (movibles.size() - 1d);
        // When the outermost nodes share a coordinate there is no span to spread the others
        // across, so nothing moves.
        if (Math.abs(paso) < 0.0001d) {
            return;
        }
        List<MovimientoNodoRedRelacionalVisual> movimientos = new ArrayList<>();
        // Only interior indices are moved; index 0 and the last index are the fixed ends.
        for (int i = 1; i < movibles.size() - 1; i++) {
            RegionNodoRedRelacionalVisual nodo = movibles.get(i);
            int destino = (int) Math.round(inicio + paso * i);
            int x = horizontal ? destino : nodo.getCentroX();
            int y = horizontal ? nodo.getCentroY() : destino;
            if (x != nodo.getCentroX() || y != nodo.getCentroY()) {
                movimientos.add(new MovimientoNodoRedRelacionalVisual(nodo.getClave(), x, y));
            }
        }
        emitirMovimientosAlineacion(movimientos);
    }
}
