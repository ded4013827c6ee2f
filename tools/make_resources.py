# Writes every resource file of the game (strings, sounds, music, placeholder images, tables)
# into src/main/resources/, in the formats read by GameCanvas.java (see the resource spec).
# Python 3 stdlib only. Run from anywhere:  python3 tools/make_resources.py
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def H(*v):  # big-endian shorts
    return struct.pack('>%dh' % len(v), *v)


def pad(lst, n):
    return list(lst) + [0] * (n - len(lst))


def package(parts):  # u16 count, u16 end offsets, then the data
    ends, t = [], 0
    for p in parts:
        t += len(p)
        ends.append(t)
    return struct.pack('>%dH' % (len(ends) + 1), len(ends), *ends) + b''.join(parts)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, rows, ctype, plte=None):  # rows: raw pixel bytes of one row per row
    ihdr = struct.pack('>IIBBBBB', w, h, 8, ctype, 0, 0, 0)
    raw = b''.join(b'\0' + r for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + (chunk(b'PLTE', plte) if plte else b'')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def solid(w, h, rgb=None):  # RGBA single colour, or fully transparent when rgb is None
    px = bytes.fromhex(rgb) + b'\xff' if rgb else b'\0\0\0\0'
    return png(w, h, [px * w] * h, 6)


def midi(prog, notes, d, vel=100):  # format 0, one track; notes 0 = rest, each d ticks
    ev, wait = bytearray([0, 0xC0, prog]), 0
    for n in notes:
        if n:
            for t, b in ((wait, 0x90), (d, 0x80)):
                v = [t & 127]
                while t > 127:
                    t >>= 7
                    v.insert(0, 128 | (t & 127))
                ev += bytes(v) + bytes([b, n, vel if b == 0x90 else 0])
            wait = 0
        else:
            wait += d
    ev += b'\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IhhH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + bytes(ev)


def write(name, data):
    with open(os.path.join(OUT, str(name)), 'wb') as f:
        f.write(data)
    print(name, len(data))


os.makedirs(OUT, exist_ok=True)

# ---- 1: strings --------------------------------------------------------------------------
IDS = (list(range(26)) + [32, 33, 34, 36, 37, 48, 65, 66, 78, 79, 80, 82] + list(range(104, 111))
       + [138, 148, 155, 156, 157, 158, 159, 160, 161, 164, 165, 166, 167, 168, 198, 232])
HEAD = '    Falling Blocks    \n\n'  # 24 chars before "Version " in string 36
LANGS = [
    # English
    'Yes|No|Enable sound?|Loading|Play|Options|Help|About|Exit|Time|Score|Volume|Hints|Language|'
    'Reset data|Story|Menu|Free play|Time attack|Level|Resume|Restart|Main menu|Are you sure?|Off|On|'
    'Blocks fall into the columns. Move the cursor with the arrows or 2/4/6/8 and press 5 to swap a '
    'block with the one above. Line up three or more of one colour to launch them. Reach the goal '
    'before a column fills up. Left soft key: pause.|Select|Back|'
    + HEAD + 'Version x.x.x\n\nA falling-block puzzle game.|Paused|Back|Best|Almost there!|Good!|Great!|'
    'Excellent!|DANGER!|Mission|Clear!|The planet is safe. Well done!|The blocks reached the top.|'
    'All clear!|Swap here!|Press 5 to swap|Press a key|Start!|Life|Lives|Press 5|Goal!|'
    '75%!|50%!|25%!|Goal|Survival|Battle|Race|Endure|s|STAGE',
    # French
    'Oui|Non|Activer le son ?|Chargement|Jouer|Options|Aide|À propos|Quitter|Temps|Score|Volume|'
    'Astuces|Langue|Effacer|Histoire|Menu|Jeu libre|Chrono|Niveau|Reprendre|Recommencer|Accueil|'
    'Êtes-vous sûr ?|Désactivé|Activé|'
    'Les blocs tombent dans les colonnes. Déplacez le curseur avec les flèches ou 2/4/6/8 et appuyez '
    'sur 5 pour échanger un bloc avec celui du dessus. Alignez trois blocs ou plus d\'une couleur pour '
    'les lancer. Atteignez l\'objectif avant qu\'une colonne soit pleine. Touche gauche : pause.|'
    'Choisir|Retour|' + HEAD + 'Version x.x.x\n\nUn jeu de réflexion à blocs qui tombent.|Pause|Retour|'
    'Record|Presque !|Bien !|Super !|Excellent !|DANGER !|Mission|Réussi !|La planète est sauvée. '
    'Bravo !|Les blocs ont atteint le haut.|Tout effacé !|Échangez ici !|5 pour échanger|'
    'Pressez une touche|Partez !|Vie|Vies|Appuyez sur 5|Objectif !|75% !|50% !|25% !|'
    'Objectif|Survie|Combat|Course|Endurance|s|ÉTAPE',
    # German
    'Ja|Nein|Ton einschalten?|Laden|Spielen|Optionen|Hilfe|Info|Beenden|Zeit|Punkte|Lautstärke|'
    'Tipps|Sprache|Daten löschen|Geschichte|Menü|Freies Spiel|Zeitrennen|Level|Weiter|Neustart|'
    'Hauptmenü|Bist du sicher?|Aus|An|'
    'Blöcke fallen in die Spalten. Bewege den Cursor mit den Pfeilen oder 2/4/6/8 und drücke 5, um '
    'einen Block mit dem darüber zu tauschen. Reihe drei oder mehr einer Farbe auf, um sie '
    'abzuschießen. Erreiche das Ziel, bevor eine Spalte voll ist. Linke Softtaste: Pause.|'
    'Auswählen|Zurück|' + HEAD + 'Version x.x.x\n\nEin Puzzlespiel mit fallenden Blöcken.|Pause|'
    'Zurück|Rekord|Fast geschafft!|Gut!|Super!|Exzellent!|GEFAHR!|Mission|Geschafft!|'
    'Der Planet ist sicher. Gut gemacht!|Die Blöcke sind oben angekommen.|Alles leer!|'
    'Hier tauschen!|5 zum Tauschen|Taste drücken|Los!|Leben|Leben|5 drücken|Ziel!|'
    '75%!|50%!|25%!|Ziel|Überleben|Kampf|Rennen|Ausdauer|s|STUFE',
    # Italian
    'Sì|No|Attivare il suono?|Caricamento|Gioca|Opzioni|Aiuto|Info|Esci|Tempo|Punti|Volume|'
    'Suggerimenti|Lingua|Cancella dati|Storia|Menu|Gioco libero|A tempo|Livello|Riprendi|Ricomincia|'
    'Menu iniziale|Sei sicuro?|Spento|Acceso|'
    'I blocchi cadono nelle colonne. Muovi il cursore con le frecce o 2/4/6/8 e premi 5 per '
    'scambiare un blocco con quello sopra. Allinea tre o più blocchi dello stesso colore per '
    'lanciarli. Raggiungi l\'obiettivo prima che una colonna si riempia. Tasto sinistro: pausa.|'
    'Seleziona|Indietro|' + HEAD + 'Versione x.x.x\n\nUn puzzle di blocchi che cadono.|Pausa|Indietro|'
    'Record|Ci sei quasi!|Bene!|Ottimo!|Eccellente!|PERICOLO!|Missione|Superato!|'
    'Il pianeta è salvo. Ben fatto!|I blocchi hanno raggiunto la cima.|Tutto libero!|Scambia qui!|'
    '5 per scambiare|Premi un tasto|Via!|Vita|Vite|Premi 5|Obiettivo!|75%!|50%!|25%!|'
    'Obiettivo|Sopravvivenza|Battaglia|Corsa|Resistenza|s|FASE',
    # Spanish
    'Sí|No|¿Activar sonido?|Cargando|Jugar|Opciones|Ayuda|Acerca de|Salir|Tiempo|Puntos|Volumen|'
    'Pistas|Idioma|Borrar datos|Historia|Menú|Juego libre|Contrarreloj|Nivel|Continuar|Reiniciar|'
    'Menú inicial|¿Estás seguro?|Apagado|Encendido|'
    'Los bloques caen en las columnas. Mueve el cursor con las flechas o 2/4/6/8 y pulsa 5 para '
    'cambiar un bloque con el de arriba. Alinea tres o más de un color para lanzarlos. Alcanza la '
    'meta antes de que se llene una columna. Tecla izquierda: pausa.|Elegir|Atrás|'
    + HEAD + 'Versión x.x.x\n\nUn juego de puzle de bloques que caen.|Pausa|Atrás|Récord|¡Casi!|'
    '¡Bien!|¡Genial!|¡Excelente!|¡PELIGRO!|Misión|¡Superado!|El planeta está a salvo. ¡Bien hecho!|'
    'Los bloques llegaron arriba.|¡Todo limpio!|¡Cambia aquí!|5 para cambiar|'
    'Pulsa una tecla|¡Ya!|Vida|Vidas|Pulsa 5|¡Meta!|¡75%!|¡50%!|¡25%!|Meta|Supervivencia|Batalla|'
    'Carrera|Aguante|s|FASE',
    # Portuguese
    'Sim|Não|Ativar o som?|Carregando|Jogar|Opções|Ajuda|Sobre|Sair|Tempo|Pontos|Volume|Dicas|'
    'Idioma|Apagar dados|História|Menu|Jogo livre|Cronometrado|Nível|Continuar|Reiniciar|'
    'Menu inicial|Tem certeza?|Desligado|Ligado|'
    'Os blocos caem nas colunas. Mova o cursor com as setas ou 2/4/6/8 e aperte 5 para trocar um '
    'bloco com o de cima. Alinhe três ou mais da mesma cor para lançá-los. Alcance a meta antes que '
    'uma coluna encha. Tecla esquerda: pausa.|Selecionar|Voltar|'
    + HEAD + 'Versão x.x.x\n\nUm jogo de quebra-cabeça com blocos que caem.|Pausa|Voltar|Recorde|'
    'Quase lá!|Bom!|Ótimo!|Excelente!|PERIGO!|Missão|Concluído!|O planeta está salvo. Muito bem!|'
    'Os blocos chegaram ao topo.|Tudo limpo!|Troque aqui!|5 para trocar|'
    'Aperte uma tecla|Já!|Vida|Vidas|Aperte 5|Meta!|75%!|50%!|25%!|Meta|Sobrevivência|Batalha|'
    'Corrida|Resistência|s|FASE',
]
COMMON = {26: 'English', 27: 'Français', 28: 'Deutsch', 29: 'Italiano', 30: 'Español',
          31: 'Português', 35: 'FALLING BLOCKS'}
langs = []
for lang, text, p in zip(range(6), LANGS, (32, 32, 32, 33, 32, 31)):
    parts = text.split('|')
    assert len(parts) == len(IDS), (lang, len(parts))
    s = {**dict(zip(IDS, parts)), **COMMON}
    assert s[36].index('x.x.x') == p and s[36].startswith(HEAD)  # placeholder the game overwrites
    offs, body = [], b''
    for n in range(238):
        offs.append(len(body))
        body += s.get(n, '').encode('latin-1')
    langs.append(H(*offs, len(body)) + body)
write(1, package(langs))

# ---- 2: sounds 0-9 (package of MIDI files); 3..8: music 10-15 ------------------------------
write(2, package([
    midi(0, [72, 76, 79, 84, 79, 76, 77, 81, 84, 83, 79, 72], 48),  # title tune ~3 s
    midi(80, [60, 67, 64, 67], 48),                                   # short loop ~1 s
    midi(80, [84], 12),                                               # blip
    midi(115, [72], 8),                                               # swap click
    midi(81, [60, 64, 67], 12),                                       # launch
    midi(81, [72, 76, 79, 84], 12),                                   # chain launch
    midi(9, [79, 84, 88, 86, 84, 91], 48),                            # jingle ~1.5 s
    midi(80, [88, 0, 88, 0, 88], 24),                                 # danger beeps
    midi(32, [72, 67, 64, 60, 55], 36),                               # life lost
    midi(56, [67, 72, 76, 0, 72, 79], 36),                            # goal fanfare
]))
SCALE = [0, 2, 4, 5, 7, 9, 11, 12]
for k, (prog, base) in enumerate(zip((0, 19, 24, 46, 73, 11), (60, 57, 62, 55, 64, 59))):
    write(3 + k, midi(prog, [base + SCALE[(i * (k + 2) + i // 4) % 8] for i in range(16 + 3 * k)], 48))

# ---- 9: block palette image; 10: raw PNG pages; 11: splash logo ----------------------------
COLS = ['ff3030', 'ffe020', '30e040', '30d0ff', '4060ff', 'e040e0']
border = b'\0' * 14
full = png(14, 14, [border] + [b'\0' + b'\1' * 12 + b'\0'] * 12 + [border], 3, bytes(6))
a = full.index(b'PLTE') + 4  # part A ends after the PLTE length and type
partA, partB = full[:a], full[a + 10:]
pals = b''
for c in COLS:
    rgb = bytes.fromhex(c)
    d = bytes(v // 2 for v in rgb) + rgb
    pals += d + struct.pack('>I', zlib.crc32(b'PLTE' + d))
write(9, package([struct.pack('<HHHH', len(partA), len(partB), 10, 0) + partA + partB + b'\0\0' + pals]))

pages = [solid(768, 10, 'ffe020'), solid(8, 8, 'ffffff'), solid(780, 12, '40e040'),
         solid(780, 12, '606060'), solid(704, 21), solid(24, 16, 'ff8000'), solid(24, 16, '80c0ff'),
         solid(128, 12, 'ffffff')]
pages += [solid(176, 161, c) for c in '101830 102818 281010 182828 281828 202010 101010 182040'.split()]
pages += [solid(12, 10, 'a0a0a0'), solid(12, 10, 'a0a0a0'), solid(16, 16, 'ffa040'), solid(16, 16, '40a0ff')]
write(10, package(pages))
write(11, solid(96, 32, 'ff8000'))

# ---- 22: image table (130 records: packed index, type mask, flags) -------------------------
IN = 0xFF00
rec = {i: (9, 0, i, IN) for i in range(6)}
# the splash: boot (1) and 0x80, a state with no flow here (the low mask byte's top bit)
rec[6] = (11, 31, 15, 0x81)
for i, p in ((8, 0), (9, 1), (10, 2), (11, 3), (20, 5), (21, 6), (22, 7), (112, 16), (113, 17)):
    rec[i] = (10, p, 15, IN)
for t in range(8):
    rec[12 + t] = (10, 4, 15, 0x100 << t)
    rec[47 + t] = (10, 8 + t, 15, 0x100 << t)
    rec[114 + 2 * t] = (10, 18, 15, 0x100 << t)
    rec[115 + 2 * t] = (10, 19, 15, 0x100 << t)
t22 = b''
for i in range(130):
    pk, pg, sl, ty = rec.get(i, (0, 0, 0, 0))
    t22 += struct.pack('>HHB', pk << 9 | pg << 4 | sl, ty, 0)
assert len(t22) == 650
write(22, t22)

# ---- 39: game tables ------------------------------------------------------------------------
big = bytearray(2796)
for n, r in {0: (0, 14, 14, 1), 10: (8, 24, 10, 32), 28: (10, 65, 12, 12), 29: (12, 176, 21, 4),
             30: (20, 24, 16, 1), 31: (21, 24, 16, 1), 32: (22, 32, 12, 4), 33: (6, 96, 32, 1),
             **{m: (9, 8, 8, 1) for m in range(20, 28)}}.items():
    big[4 * n:4 * n + 4] = bytes(r)
layout = [0, 5, 0, 1, 6, 0, 4, 1, 5, 5, 1, 4, 6, 1, 7, 7, 1, 8, 8, 13, 1, 20, 11, 0, 21, 12, 0,
          5, 1, 19, 22, 13, 2, 11, 2, 0, 12, 3, 0, 13, 4, 0, 14, 13, 0, 15, 7, 0, 17, 8, 6, 18, 9, 0,
          19, 10, 0]
items = [0] * 60
for m, (f, c) in {1: (0, 2), 3: (2, 5), 4: (11, 4), 5: (15, 3), 6: (18, 1), 18: (0, 2), 19: (11, 2),
                  26: (7, 5)}.items():
    items[2 * m:2 * m + 2] = [f, c]
links = [-1] * 27
for m, b in {4: 3, 5: 3, 6: 5, 7: 3, 8: 3, 19: 26}.items():
    links[m] = b
pos = [-1, 0] * 27
for m, (tx, y) in {1: (2, 90), 2: (3, 80), 3: (35, 70), 4: (5, 60), 5: (4, 70), 6: (17, 90),
                   7: (6, 40), 8: (7, 40), 18: (23, 90), 19: (5, 80), 26: (37, 70)}.items():
    pos[2 * m:2 * m + 2] = [tx, y]
t39 = (bytes(big) + bytes(8 + 80 + 4 + 8 + 1092 + 1456) + H(*pad([140, 100, 70], 9)) + bytes(8 + 72)
       + H(*pad(layout, 69)) + H(*links) + H(*items) + H(0x013, 1, 0, 2, 0x236, 0x7bf, 0x124, 0) + H(*pos))
assert len(t39) == 2796 + 8 + 80 + 4 + 8 + 1092 + 1456 + 18 + 8 + 72 + 138 + 54 + 120 + 16 + 108
write(39, t39)

# ---- 42: stage data -------------------------------------------------------------------------
ORDER = [1, 3, 4, 0, 2, 5, 6, 7, 8, 9, 10, 11, 18, 12, 15, 13, 14, 16, 17, 19]
STAGES = [  # mode, theme, hudStyle, columns, goal, fall, spawn, lives, time, best, colours
    (0, 0, 0, 7, 12, 600, 1400, 0, 0, 500, 3), (1, 1, 1, 11, 20, 550, 900, 3, 0, 800, 4),
    (2, 2, 2, 8, 24, 550, 1200, 0, 0, 900, 4), (3, 3, 0, 8, 24, 500, 1100, 0, 90, 1000, 4),
    (4, 4, 2, 8, 30, 500, 1000, 0, 60, 1100, 5), (0, 5, 1, 9, 30, 450, 1000, 0, 0, 1200, 5),
    (2, 6, 0, 9, 36, 450, 900, 0, 0, 1400, 5), (3, 7, 2, 9, 36, 400, 900, 0, 120, 1600, 6)]
recs = []
for mode, theme, hud, cols, goal, fall, spawn, lives, time, best, nc in STAGES:
    attr = {0: goal, 2: fall, 3: spawn, 5: lives, 17: best}
    recs.append(bytes([hud, cols, 0, 0]) + H(*[attr.get(i, 0) for i in ORDER])
                + struct.pack('>bhbb', mode, time, theme, nc) + bytes(v for c in range(nc) for v in (c, 3 * c + 3)))
write(42, package(recs))  # same layout as a package: u16 count, u16 end offsets, records
