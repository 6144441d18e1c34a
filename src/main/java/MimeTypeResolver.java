/**
 * Maps a media file's declared content type and its file name to a type spelling found in the
 * Mutoview instance's supportedMimeTypes collection, so one format can be named in whichever alias
 * the device lists. The single method first normalizes both inputs. It then walks a fixed series
 * of format families in order: WMV, WMA, MP3 with a nested AAC check, WAV, RealAudio, RealVideo,
 * QuickTime with 3GP and MP4 checks, MP4 video, and AAC audio. Each family returns the first alias
 * in its preference list that the collection contains. If no family yields a hit and the given
 * type is itself unlisted, the file extension is tried for MP3, MP4 and 3GP; otherwise the
 * lowercased given type is returned.
 */
public final class MimeTypeResolver {
    /**
     * Supplies the supportedMimeTypes collection that every lookup queries; it is read on each
     * call, so the result follows whatever that collection holds at that moment.
     */
    public Mutoview mutoview;

    /**
     * Stores the reference without checking it; every call to resolveMimeType reaches at least one
     * supportedMimeTypes lookup, so a null here fails on first use.
     */
    public MimeTypeResolver(Mutoview mutoview) {
        this.mutoview = mutoview;
    }

    // picks a content type the device supports, from the given type and the file name
    public final String resolveMimeType(String mimeType, String fileName) {
        // A null name is replaced so the endsWith and toLowerCase calls below cannot throw; it
        // then matches none of the extension checks.
        if (fileName == null) {
            fileName = "";
        }

        // The same replacement for the type keeps the equals chains and the final lookup free of
        // null handling.
        if (mimeType == null) {
            mimeType = "";
        }

        // Both values are lowercased before any comparison, so "Clip.WMV" matches ".wmv" and
        // "Audio/WMA" matches "audio/wma"; it also means that a fall-through return hands back the
        // lowercased type, not the caller's spelling.
        fileName = fileName.toLowerCase();
        mimeType = mimeType.toLowerCase();

        // The WMV extension test runs before any type test, so a file named clip.wmv gets a WMV
        // alias even when its declared type is audio/mpeg, provided the device lists one of the
        // three WMV spellings; if it lists none, control falls through to the type checks.
        if (fileName.endsWith(".wmv")) {
            if (mutoview.supportedMimeTypes.contains("video/wmv")) {
                return "video/wmv";
            } else if (mutoview.supportedMimeTypes.contains("video/x-ms-wmv")) {
                return "video/x-ms-wmv";
            } else if (mutoview.supportedMimeTypes.contains("video/x-wmv")) {
                return "video/x-wmv";
            }
        }

        // Each family block follows this pattern: if the given type is any alias of the family,
        // return the first alias in a fixed preference list that the device supports, else fall
        // through to the next block. Example: given video/x-wmv on a device listing only
        // video/x-ms-wmv, this returns video/x-ms-wmv.
        if (mimeType.equals("video/wmv") || mimeType.equals("video/x-ms-wmv")
                || mimeType.equals("video/x-wmv")) {
            if (mutoview.supportedMimeTypes.contains("video/wmv")) {
                return "video/wmv";
            } else if (mutoview.supportedMimeTypes.contains("video/x-ms-wmv")) {
                return "video/x-ms-wmv";
            } else if (mutoview.supportedMimeTypes.contains("video/x-wmv")) {
                return "video/x-wmv";
            }
        }

        if (fileName.endsWith(".wma")) {
            if (mutoview.supportedMimeTypes.contains("audio/wma")) {
                return "audio/wma";
            } else if (mutoview.supportedMimeTypes.contains("audio/x-wma")) {
                return "audio/x-wma";
            } else if (mutoview.supportedMimeTypes.contains("audio/x-ms-wma")) {
                return "audio/x-ms-wma";
            }
        }

        // Here audio/x-ms-wma is tried before audio/x-wma, the reverse of the extension block
        // above, so on a device listing both, a .wma file gets audio/x-wma while a WMA-typed file
        // with another name gets audio/x-ms-wma.
        if (mimeType.equals("audio/wma") || mimeType.equals("audio/x-ms-wma")
                || mimeType.equals("audio/x-wma")) {
            if (mutoview.supportedMimeTypes.contains("audio/wma")) {
                return "audio/wma";
            } else if (mutoview.supportedMimeTypes.contains("audio/x-ms-wma")) {
                return "audio/x-ms-wma";
            } else if (mutoview.supportedMimeTypes.contains("audio/x-wma")) {
                return "audio/x-wma";
            }
        }

        // Eleven MP3 spellings are treated as one format; a device listing both audio/mp3 and
        // audio/mpeg gets audio/mpeg because it comes first below.
        if (mimeType.equals("audio/mpeg") || mimeType.equals("audio/mpeg3")
                || mimeType.equals("audio/mp3") || mimeType.equals("audio/mpga")
                || mimeType.equals("audio/mpg3") || mimeType.equals("audio/mpg")
                || mimeType.equals("audio/x-mp3") || mimeType.equals("audio/x-mpg")
                || mimeType.equals("audio/x-mpeg3") || mimeType.equals("audio/x-mpeg")
                || mimeType.equals("x-audio/mp3")) {

            // If no MP3 alias is listed, the block does not end here; control continues to the AAC
            // extension check below before leaving it.
            if (mutoview.supportedMimeTypes.contains("audio/mpeg")) {
                return "audio/mpeg";
            } else if (mutoview.supportedMimeTypes.contains("audio/mpeg3")) {
                return "audio/mpeg3";
            } else if (mutoview.supportedMimeTypes.contains("audio/mp3")) {
                return "audio/mp3";
            } else if (mutoview.supportedMimeTypes.contains("audio/mpga")) {
                return "audio/mpga";
            } else if (mutoview.supportedMimeTypes.contains("audio/mpg3")) {
                return "audio/mpg3";
            } else if (mutoview.supportedMimeTypes.contains("audio/mpg")) {
                return "audio/mpg";
            } else if (mutoview.supportedMimeTypes.contains("audio/x-mp3")) {
                return "audio/x-mp3";
            } else if (mutoview.supportedMimeTypes.contains("audio/x-mpg")) {
                return "audio/x-mpg";
            } else if (mutoview.supportedMimeTypes.contains("audio/x-mpeg3")) {
                return "audio/x-mpeg3";
            } else if (mutoview.supportedMimeTypes.contains("audio/x-mpeg")) {
                return "audio/x-mpeg";
            } else if (mutoview.supportedMimeTypes.contains("x-audio/mp3")) {
                return "x-audio/mp3";
            }

            // check for AAC/MP4 audio
            if (fileName.endsWith(".m4a") || fileName.endsWith(".m4b")
                    || fileName.endsWith(".mp4")) {
                // Reached only when the declared type is an MP3 alias, no MP3 alias is supported,
                // and the name ends in .m4a, .m4b or .mp4. Example: type audio/mpeg, name
                // book.m4b, device listing only audio/x-m4b and audio/mp4 gives audio/mp4, because
                // audio/mp4 comes earlier in this order.
                if (mutoview.supportedMimeTypes.contains("audio/aac")) {
                    return "audio/aac";
                } else if (mutoview.supportedMimeTypes.contains("audio/aac+")) {
                    return "audio/aac+";
                } else if (mutoview.supportedMimeTypes.contains("audio/m4a")) {
                    return "audio/m4a";
                } else if (mutoview.supportedMimeTypes.contains("audio/mp4")) {
                    return "audio/mp4";
                } else if (mutoview.supportedMimeTypes.contains("audio/mp4a")) {
                    return "audio/mp4a";
                } else if (mutoview.supportedMimeTypes.contains("audio/mp4a-latm")) {
                    return "audio/mp4a-latm";
                } else if (mutoview.supportedMimeTypes.contains("audio/mpeg4")) {
                    return "audio/mpeg4";
                } else if (mutoview.supportedMimeTypes.contains("audio/x-aac")) {
                    return "audio/x-aac";
                } else if (mutoview.supportedMimeTypes.contains("audio/x-m4a")) {
                    return "audio/x-m4a";
                } else if (mutoview.supportedMimeTypes.contains("audio/x-mp4")) {
                    return "audio/x-mp4";
                } else if (mutoview.supportedMimeTypes.contains("audio/x-m4b")) {
                    return "audio/x-m4b";
                } else if (mutoview.supportedMimeTypes.contains("audio/m4b")) {
                    return "audio/m4b";
                }
            }
        }

        // For WAV, audio/x-wav is preferred over audio/wav, whichever of the two was given.
        if (mimeType.equals("audio/x-wav") || mimeType.equals("audio/wav")) {
            if (mutoview.supportedMimeTypes.contains("audio/x-wav")) {
                return "audio/x-wav";
            } else if (mutoview.supportedMimeTypes.contains("audio/wav")) {
                return "audio/wav";
            }
        }

        // RealAudio uses the same first-supported rule, with audio/x-pn-realaudio preferred.
        if (mimeType.equals("audio/x-pn-realaudio") || mimeType.equals("audio/x-realaudio")) {
            if (mutoview.supportedMimeTypes.contains("audio/x-pn-realaudio")) {
                return "audio/x-pn-realaudio";
            } else if (mutoview.supportedMimeTypes.contains("audio/x-realaudio")) {
                return "audio/x-realaudio";
            }
        }

        // The four RealVideo and RealMedia spellings are interchangeable here across the video and
        // application prefixes, so a given application/x-pn-realmedia comes back as
        // video/vnd.rn-realvideo if the device lists that.
        if (mimeType.equals("video/vnd.rn-realvideo") || mimeType.equals("video/x-pn-realvideo")
                || mimeType.equals("application/vnd.rn-realmedia")
                || mimeType.equals("application/x-pn-realmedia")) {
            if (mutoview.supportedMimeTypes.contains("video/vnd.rn-realvideo")) {
                return "video/vnd.rn-realvideo";
            } else if (mutoview.supportedMimeTypes.contains("video/x-pn-realvideo")) {
                return "video/x-pn-realvideo";
            } else if (mutoview.supportedMimeTypes.contains("application/vnd.rn-realmedia")) {
                return "application/vnd.rn-realmedia";
            } else if (mutoview.supportedMimeTypes.contains("application/x-pn-realmedia")) {
                return "application/x-pn-realmedia";
            }
        }

        // QuickTime, then 3GP and MP4 by file extension
        if (mimeType.equals("video/quicktime") || mimeType.equals("video/mov")) {
            // The QuickTime aliases are tried first; only if the device lists neither does the
            // file extension choose between the 3GP and MP4 lists below.
            if (mutoview.supportedMimeTypes.contains("video/quicktime")) {
                return "video/quicktime";
            } else if (mutoview.supportedMimeTypes.contains("video/mov")) {
                return "video/mov";
            }

            // Example: a QuickTime-typed file named clip.3gp on a device that lists video/3gpp but
            // no QuickTime alias returns video/3gpp.
            if (fileName.endsWith(".3gp") || fileName.endsWith(".3gpp") || fileName.endsWith(".3gp2")
                    || fileName.endsWith(".3gpp2")) {
                if (mutoview.supportedMimeTypes.contains("video/3gp")) {
                    return "video/3gp";
                } else if (mutoview.supportedMimeTypes.contains("video/3gpp")) {
                    return "video/3gpp";
                } else if (mutoview.supportedMimeTypes.contains("video/3gp2")) {
                    return "video/3gp2";
                } else if (mutoview.supportedMimeTypes.contains("video/3gpp2")) {
                    return "video/3gpp2";
                }
            }

            // For QuickTime-typed .m4v or .mp4 files, video/mp4 is tried first; the type-based MP4
            // list further down starts with video/mp4v-es instead, and the extension fallback
            // starts with video/m4v.
            if (fileName.endsWith(".m4v") || fileName.endsWith(".mp4")) {
                if (mutoview.supportedMimeTypes.contains("video/mp4")) {
                    return "video/mp4";
                } else if (mutoview.supportedMimeTypes.contains("video/mpeg4")) {
                    return "video/mpeg4";
                } else if (mutoview.supportedMimeTypes.contains("video/m4v")) {
                    return "video/m4v";
                } else if (mutoview.supportedMimeTypes.contains("video/x-m4v")) {
                    return "video/x-m4v";
                } else if (mutoview.supportedMimeTypes.contains("video/h264")) {
                    return "video/h264";
                } else if (mutoview.supportedMimeTypes.contains("video/h263")) {
                    return "video/h263";
                } else if (mutoview.supportedMimeTypes.contains("video/H263")) {
                    return "video/H263";
                } else if (mutoview.supportedMimeTypes.contains("video/H264")) {
                    return "video/H264";
                } else if (mutoview.supportedMimeTypes.contains("video/mp4v-es")) {
                    return "video/mp4v-es";
                } else if (mutoview.supportedMimeTypes.contains("video/mpeg4-generic")) {
                    return "video/mpeg4-generic";
                } else if (mutoview.supportedMimeTypes.contains("video/h263-2000")) {
                    return "video/h263-2000";
                } else if (mutoview.supportedMimeTypes.contains("video/x-h264")) {
                    return "video/x-h264";
                } else if (mutoview.supportedMimeTypes.contains("video/H.263")) {
                    return "video/H.263";
                } else if (mutoview.supportedMimeTypes.contains("video/x-mp4")) {
                    return "video/x-mp4";
                }
            }
        }

        // Any MPEG-4, H.263 or H.264 video alias in this chain is mapped to the first supported
        // entry of the list below.
        if (mimeType.equals("video/m4v") || mimeType.equals("video/mpeg4")
                || mimeType.equals("video/mp4") || mimeType.equals("video/x-mp4")
                || mimeType.equals("video/x-m4v") || mimeType.equals("video/h.263")
                || mimeType.equals("video/H263") || mimeType.equals("video/mp4v-es")
                || mimeType.equals("video/mpeg4-generic")
                || mimeType.equals("video/h263-2000")
                || mimeType.equals("video/h264") || mimeType.equals("video/h263")
                || mimeType.equals("video/H264") || mimeType.equals("video/x-h264")) {

            // The order runs from video/mp4v-es to video/x-h264 across fourteen entries, so a
            // given video/h264 comes back as video/mp4v-es when the device lists that. A miss on
            // all fourteen falls through to the AAC block and then to the extension fallback.
            if (mutoview.supportedMimeTypes.contains("video/mp4v-es")) {
                return "video/mp4v-es";
            } else if (mutoview.supportedMimeTypes.contains("video/m4v")) {
                return "video/m4v";
            } else if (mutoview.supportedMimeTypes.contains("video/mpeg4")) {
                return "video/mpeg4";
            } else if (mutoview.supportedMimeTypes.contains("video/mp4")) {
                return "video/mp4";
            } else if (mutoview.supportedMimeTypes.contains("video/x-mp4")) {
                return "video/x-mp4";
            } else if (mutoview.supportedMimeTypes.contains("video/x-m4v")) {
                return "video/x-m4v";
            } else if (mutoview.supportedMimeTypes.contains("video/H.263")) {
                return "video/H.263";
            } else if (mutoview.supportedMimeTypes.contains("video/H263")) {
                return "video/H263";
            } else if (mutoview.supportedMimeTypes.contains("video/mpeg4-generic")) {
                return "video/mpeg4-generic";
            } else if (mutoview.supportedMimeTypes.contains("video/h263-2000")) {
                return "video/h263-2000";
            } else if (mutoview.supportedMimeTypes.contains("video/h263")) {
                return "video/h263";
            } else if (mutoview.supportedMimeTypes.contains("video/h264")) {
                return "video/h264";
            } else if (mutoview.supportedMimeTypes.contains("video/H264")) {
                return "video/H264";
            } else if (mutoview.supportedMimeTypes.contains("video/x-h264")) {
                return "video/x-h264";
            }
        }

        // When AAC or MP4 audio is given directly by type, the same twelve-entry order is used as
        // in the extension-based AAC check inside the MP3 block.
        if (mimeType.equals("audio/aac") || mimeType.equals("audio/aac+")
                || mimeType.equals("audio/m4a") || mimeType.equals("audio/mp4")
                || mimeType.equals("audio/mp4a") || mimeType.equals("audio/mp4a-latm")
                || mimeType.equals("audio/mpeg4") || mimeType.equals("audio/x-aac")
                || mimeType.equals("audio/x-m4a") || mimeType.equals("audio/x-mp4")
                || mimeType.equals("audio/x-m4b") || mimeType.equals("audio/m4b")) {
            if (mutoview.supportedMimeTypes.contains("audio/aac")) {
                return "audio/aac";
            } else if (mutoview.supportedMimeTypes.contains("audio/aac+")) {
                return "audio/aac+";
            } else if (mutoview.supportedMimeTypes.contains("audio/m4a")) {
                return "audio/m4a";
            } else if (mutoview.supportedMimeTypes.contains("audio/mp4")) {
                return "audio/mp4";
            } else if (mutoview.supportedMimeTypes.contains("audio/mp4a")) {
                return "audio/mp4a";
            } else if (mutoview.supportedMimeTypes.contains("audio/mp4a-latm")) {
                return "audio/mp4a-latm";
            } else if (mutoview.supportedMimeTypes.contains("audio/mpeg4")) {
                return "audio/mpeg4";
            } else if (mutoview.supportedMimeTypes.contains("audio/x-aac")) {
                return "audio/x-aac";
            } else if (mutoview.supportedMimeTypes.contains("audio/x-m4a")) {
                return "audio/x-m4a";
            } else if (mutoview.supportedMimeTypes.contains("audio/x-mp4")) {
                return "audio/x-mp4";
            } else if (mutoview.supportedMimeTypes.contains("audio/x-m4b")) {
                return "audio/x-m4b";
            } else if (mutoview.supportedMimeTypes.contains("audio/m4b")) {
                return "audio/m4b";
            }
        }

        // the given type is not supported: fall back on the file extension
        if (!mutoview.supportedMimeTypes.contains(mimeType)) {
            // The extension fallback runs only when the lowercased given type is not in the
            // supported collection. A listed type that no block above recognises, such as
            // image/jpeg, skips it and is returned as is. Example: type application/octet-stream,
            // name track.mp3, and a device listing audio/mpga gives audio/mpga.
            if (fileName.endsWith(".mp3")) {
                if (mutoview.supportedMimeTypes.contains("audio/mpeg")) {
                    return "audio/mpeg";
                } else if (mutoview.supportedMimeTypes.contains("audio/mpeg3")) {
                    return "audio/mpeg3";
                } else if (mutoview.supportedMimeTypes.contains("audio/mp3")) {
                    return "audio/mp3";
                } else if (mutoview.supportedMimeTypes.contains("audio/mpga")) {
                    return "audio/mpga";
                } else if (mutoview.supportedMimeTypes.contains("audio/mpg3")) {
                    return "audio/mpg3";
                } else if (mutoview.supportedMimeTypes.contains("audio/mpg")) {
                    return "audio/mpg";
                } else if (mutoview.supportedMimeTypes.contains("audio/x-mp3")) {
                    return "audio/x-mp3";
                } else if (mutoview.supportedMimeTypes.contains("audio/x-mpg")) {
                    return "audio/x-mpg";
                } else if (mutoview.supportedMimeTypes.contains("audio/x-mpeg3")) {
                    return "audio/x-mpeg3";
                } else if (mutoview.supportedMimeTypes.contains("audio/x-mpeg")) {
                    return "audio/x-mpeg";
                }
            }

            // The MP4 fallback list starts with video/m4v. A .mp4 file with an unlisted type on a
            // device listing both video/mp4 and video/m4v therefore gets video/m4v.
            if (fileName.endsWith(".m4v") || fileName.endsWith(".mp4")) {
                if (mutoview.supportedMimeTypes.contains("video/m4v")) {
                    return "video/m4v";
                } else if (mutoview.supportedMimeTypes.contains("video/mpeg4")) {
                    return "video/mpeg4";
                } else if (mutoview.supportedMimeTypes.contains("video/mp4")) {
                    return "video/mp4";
                } else if (mutoview.supportedMimeTypes.contains("video/x-mp4")) {
                    return "video/x-mp4";
                } else if (mutoview.supportedMimeTypes.contains("video/x-m4v")) {
                    return "video/x-m4v";
                } else if (mutoview.supportedMimeTypes.contains("video/H.263")) {
                    return "video/H.263";
                } else if (mutoview.supportedMimeTypes.contains("video/H263")) {
                    return "video/H263";
                } else if (mutoview.supportedMimeTypes.contains("video/mp4v-es")) {
                    return "video/mp4v-es";
                } else if (mutoview.supportedMimeTypes.contains("video/mpeg4-generic")) {
                    return "video/mpeg4-generic";
                } else if (mutoview.supportedMimeTypes.contains("video/h263-2000")) {
                    return "video/h263-2000";
                } else if (mutoview.supportedMimeTypes.contains("video/h263")) {
                    return "video/h263";
                } else if (mutoview.supportedMimeTypes.contains("video/h264")) {
                    return "video/h264";
                } else if (mutoview.supportedMimeTypes.contains("video/H264")) {
                    return "video/H264";
                } else if (mutoview.supportedMimeTypes.contains("video/x-h264")) {
                    return "video/x-h264";
                }
            }

            // 3GP names are tried last. If nothing matches here either, the method returns the
            // lowercased given type, even when the device does not list it.
            if (fileName.endsWith(".3gp") || fileName.endsWith(".3gpp") || fileName.endsWith(".3gp2")
                    || fileName.endsWith(".3gpp2")) {
                if (mutoview.supportedMimeTypes.contains("video/3gp")) {
                    return "video/3gp";
                } else if (mutoview.supportedMimeTypes.contains("video/3gpp")) {
                    return "video/3gpp";
                } else if (mutoview.supportedMimeTypes.contains("video/3gp2")) {
                    return "video/3gp2";
                } else if (mutoview.supportedMimeTypes.contains("video/3gpp2")) {
                    return "video/3gpp2";
                }
            }
        }

        // nothing better found: return the given type
        return mimeType;
    }
}
