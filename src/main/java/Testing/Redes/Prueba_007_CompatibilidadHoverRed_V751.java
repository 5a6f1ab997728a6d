/*
 * Runs two phases. First, CompatibilidadPanelImagenZoomable is given a memberless viewer and a
 * viewer with only a listener setter. Then a real PanelImagenZoomable showing a blank 220x140
 * image receives a single edge region and synthetic mouse-move events. Hover state is read by
 * reflection from the panel's private field aristaHover, and the tooltip at the hovered point is
 * inspected. Any failed check throws AssertionError.
 */
package Testing.Redes;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;

import VeldaVik.view.CompatibilidadPanelImagenZoomable;
import VeldaVik.view.PanelImagenZoomable;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.ImageIcon;

/**
 * Verifica que el listener de selección de aristas se instale solo en visores que lo admiten
 * y que el hover sobre una arista se active y se limpie al mover el mouse.
 */
public final class Prueba_007_CompatibilidadHoverRed_V751 {

 private Prueba_007_CompatibilidadHoverRed_V751(){}

 public static final class VisorViejo {}
 public static final class VisorNuevo {
  private Consumer<?> listener;
  public void setListenerSeleccionArista(Consumer<?> listener){ this.listener=listener; }
  public Consumer<?> getListener(){ return listener; }
 }

 public static void main(String[] args) throws Exception {
  AtomicBoolean llamado=new AtomicBoolean(false);
  Consumer<Object> listener=v -> llamado.set(true);
  boolean viejo=CompatibilidadPanelImagenZoomable.instalarListenerSeleccionArista(new VisorViejo(), listener);
  exigir(!viejo, "Un visor anterior debe ser tolerado sin excepción.");

  VisorNuevo nuevo=new VisorNuevo();
  boolean instalado=CompatibilidadPanelImagenZoomable.instalarListenerSeleccionArista(nuevo, listener);
  exigir(instalado && nuevo.getListener()!=null, "El listener debe instalarse cuando la capacidad existe.");

  PanelImagenZoomable panel=new PanelImagenZoomable();
  panel.setIcon(new ImageIcon(new BufferedImage(220,140,BufferedImage.TYPE_INT_ARGB)));
  // The values 4 and 7 passed here are the ones the tooltip check later looks for.
  RegionAristaRedRelacionalVisual arista=new RegionAristaRedRelacionalVisual(
          "A","B","Abonado A","Contacto B",
          RedRelacionalIntegradaVisual.TipoArista.COMUNICACION_DIRECTA,
          11,4,7,"",20.0,100.0,100.0,20.0,180.0,100.0);
  panel.setRegionesAristas(Collections.singletonList(arista));
  // mover calls the listeners directly, without the event queue, so the hover field is already
  // updated when it is read on the next lines.
  mover(panel,100,60);
  // Depends on the private field name aristaHover; renaming it makes getDeclaredField throw
  // NoSuchFieldException.
  Field campoHover=PanelImagenZoomable.class.getDeclaredField("aristaHover");
  campoHover.setAccessible(true);
  exigir(campoHover.get(panel)==arista, "La curva bajo el mouse debe quedar previsualizada por hover.");
  MouseEvent evento=new MouseEvent(panel,MouseEvent.MOUSE_MOVED,System.currentTimeMillis(),0,100,60,0,false);
  String tooltip=panel.getToolTipText(evento);
  // These are substring checks, so any occurrence of the digits 4 and 7 anywhere in the tooltip
  // text satisfies them.
  exigir(tooltip!=null && tooltip.contains("4") && tooltip.contains("7"), "El tooltip debe conservar las cantidades por sentido.");
  // A point far from the region, where hover must be cleared back to null.
  mover(panel,5,5);
  exigir(campoHover.get(panel)==null, "Al abandonar la trayectoria el hover debe limpiarse.");
  System.out.println("HF40 PARTE 4I - COMPATIBILIDAD BINARIA Y HOVER ARISTAS: OK");
 }

 /**
  * Builds a MOUSE_MOVED event at (x, y) and feeds it to every registered MouseMotionListener. If
  * the panel registers none, nothing changes and the hover checks fail.
  */
 private static void mover(PanelImagenZoomable panel,int x,int y){
  MouseEvent evento=new MouseEvent(panel,MouseEvent.MOUSE_MOVED,System.currentTimeMillis(),0,x,y,0,false);
  for(MouseMotionListener listener:panel.getMouseMotionListeners()){
   listener.mouseMoved(evento);
  }
 }

 private static void exigir(boolean c,String m){ if(!c) throw new AssertionError(m); }
}
