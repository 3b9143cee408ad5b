/*
 * Lets a route's instructions travel in a Bundle. At serialization time writeReplace swaps the
 * list for a Holder, which flattens each instruction into an Item of plain fields and arrays. On
 * reading, Holder.readResolve turns each Item back into the matching GraphHopper subclass and
 * wraps the result in a new MyInstructionList. The round trip keeps kind, sign, name, annotation,
 * points, distance and time, plus the roundabout and via details.
 */
package com.beldario.appid910.objects;

import com.graphhopper.util.FinishInstruction;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionAnnotation;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.PointList;
import com.graphhopper.util.RoundaboutInstruction;
import com.graphhopper.util.Translation;
import com.graphhopper.util.ViaInstruction;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A GraphHopper InstructionList that can be put in a Bundle. GraphHopper's list and instructions
 * are not serializable and the list has no no-arg constructor, so serialization writes a
 * {@link Holder} with the instructions' data (writeReplace) and reading it builds the list again
 * (readResolve). The translation is not kept: the app passes none, and NavigatorFragment
 * translates each instruction itself.
 */
public class MyInstructionList extends InstructionList implements Serializable {

    /**
     * Unchanged values keep serialized lists readable; the Holder and Item UIDs play the same role
     * for their forms.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Capacity is the source size, and addAll puts the source's instructions into this list.
     */
    public MyInstructionList(InstructionList instructions, Translation translation) {
        super(instructions.size(), translation);
        addAll(instructions);
    }

    /**
     * Java serialization calls this and writes the Holder in place of this list, so the list's own
     * fields are never written.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new Holder(this);
    }

    /**
     * The serialized form of a MyInstructionList.
     */
    private static class Holder implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * These codes are stored in the serialized form, so changing them would misread data
         * written earlier.
         */
        private static final int PLAIN = 0;
        private static final int ROUNDABOUT = 1;
        private static final int VIA = 2;
        private static final int FINISH = 3;

        private final List<Item> items = new ArrayList<>();

        Holder(InstructionList list) {
            for (Instruction instruction : list) {
                items.add(new Item(instruction));
            }
        }

        private Object readResolve() throws ObjectStreamException {
            // Rebuilt in the original order with a null translation, then wrapped, so the reader
            // gets a MyInstructionList again.
            InstructionList list = new InstructionList(items.size(), null);
            for (Item item : items) {
                list.add(item.toInstruction());
            }
            return new MyInstructionList(list, null);
        }

        private static class Item implements Serializable {

            private static final long serialVersionUID = 1L;

            int kind;
            int sign;
            String name;
            int importance;
            String message;
            boolean is3D;
            double[] latitudes;
            double[] longitudes;
            double[] elevations;
            double distance;
            long time;
            int exitNumber;
            boolean exited;
            double turnAngle;
            int viaCount;

            Item(Instruction instruction) {
                // The subclasses are tested before the plain case because they are all
                // Instructions; anything else is stored as PLAIN.
                if (instruction instanceof RoundaboutInstruction) {
                    RoundaboutInstruction roundabout = (RoundaboutInstruction) instruction;
                    kind = ROUNDABOUT;
                    exitNumber = roundabout.getExitNumber();
                    exited = roundabout.isExited();
                    turnAngle = roundabout.getTurnAngle();
                } else if (instruction instanceof ViaInstruction) {
                    kind = VIA;
                    viaCount = ((ViaInstruction) instruction).getViaCount();
                } else if (instruction instanceof FinishInstruction) {
                    kind = FINISH;
                } else {
                    kind = PLAIN;
                }
                sign = instruction.getSign();
                name = instruction.getName();
                InstructionAnnotation annotation = instruction.getAnnotation();
                // An absent or empty annotation leaves message null, which toInstruction reads as
                // EMPTY, and importance stays 0.
                if (annotation != null && !annotation.isEmpty()) {
                    importance = annotation.getImportance();
                    message = annotation.getMessage();
                }
                PointList points = instruction.getPoints();
                is3D = points.is3D();
                int size = points.size();
                latitudes = new double[size];
                longitudes = new double[size];
                elevations = new double[size];
                for (int i = 0; i < size; i++) {
                    latitudes[i] = points.getLatitude(i);
                    longitudes[i] = points.getLongitude(i);
                    // 2D points get NaN only to keep the three arrays the same length;
                    // toInstruction reads elevations only when is3D.
                    elevations[i] = is3D ? points.getElevation(i) : Double.NaN;
                }
                distance = instruction.getDistance();
                time = instruction.getTime();
            }

            Instruction toInstruction() {
                // A stored message, even an empty string, rebuilds a real annotation; only null
                // gives EMPTY.
                InstructionAnnotation annotation = message == null
                        ? InstructionAnnotation.EMPTY : new InstructionAnnotation(importance, message);
                PointList points = new PointList(latitudes.length, is3D);
                for (int i = 0; i < latitudes.length; i++) {
                    if (is3D) {
                        points.add(latitudes[i], longitudes[i], elevations[i]);
                    } else {
                        points.add(latitudes[i], longitudes[i]);
                    }
                }
                Instruction instruction;
                switch (kind) {
                    case ROUNDABOUT:
                        RoundaboutInstruction roundabout = new RoundaboutInstruction(sign, name, annotation, points);
                        roundabout.setExitNumber(exitNumber);
                        if (exited) {
                            roundabout.setExited();
                        }
                        // A NaN angle sets no rotation or radian. For example, angle 1.2 sets
                        // radian PI - 1.2 ≈ 1.94, and getTurnAngle gives PI - 1.94 = 1.2.
                        if (!Double.isNaN(turnAngle)) {
                            // getTurnAngle is PI * rotation - radian; rotation 1 gives the angle back.
                            roundabout.setDirOfRotation(1);
                            roundabout.setRadian(Math.PI - turnAngle);
                        }
                        instruction = roundabout;
                        break;
                    case VIA:
                        // The stored sign is not passed here; the via count is restored from the
                        // saved value.
                        ViaInstruction via = new ViaInstruction(name, annotation, points);
                        via.setViaCount(viaCount);
                        instruction = via;
                        break;
                    case FINISH:
                        // Neither the stored sign nor the annotation is passed to the finish
                        // instruction.
                        instruction = new FinishInstruction(name, points, 0);
                        break;
                    default:
                        instruction = new Instruction(sign, name, annotation, points);
                        break;
                }
                // Distance and time are set last so every kind, including FINISH, gets its saved
                // values.
                instruction.setDistance(distance);
                instruction.setTime(time);
                return instruction;
            }
        }
    }
}
