package ci.mdt.mobile

import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.DxfSceneDecoder
import java.io.File

// POST: Le DXF est decode depuis le fichier local source.
internal fun readSourceScene(source: File?): CadScene = DxfSceneDecoder.read(requireNotNull(source))
